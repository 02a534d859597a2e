// Plain stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

/** The clock and weather of the overworld, kept in fields. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private long gameTime;
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;
    private Difficulty difficulty = Difficulty.NORMAL;

    @Override public ServerLevelData overworldData() { return this; }
    /** A new world's data is not initialised until the server has created its levels. */
    private boolean initialized;

    @Override public boolean isInitialized() { return initialized; }
    public void setInitialized(boolean initialized) { this.initialized = initialized; }
    @Override public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    @Override public long getGameTime() { return gameTime; }
    @Override public void setGameTime(long time) { gameTime = time; }
    @Override public long getDayTime() { return dayTime; }
    @Override public void setDayTime(long time) { dayTime = time; }
    @Override public int getClearWeatherTime() { return clearWeatherTime; }
    @Override public void setClearWeatherTime(int time) { clearWeatherTime = time; }
    @Override public int getRainTime() { return rainTime; }
    @Override public void setRainTime(int time) { rainTime = time; }
    @Override public int getThunderTime() { return thunderTime; }
    @Override public void setThunderTime(int time) { thunderTime = time; }
    @Override public boolean isRaining() { return raining; }
    @Override public void setRaining(boolean raining) { this.raining = raining; }
    @Override public boolean isThundering() { return thundering; }
    @Override public void setThundering(boolean thundering) { this.thundering = thundering; }
}
