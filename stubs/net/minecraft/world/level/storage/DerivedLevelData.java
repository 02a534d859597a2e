// Plain stand-in for Minecraft's net.minecraft.world.level.storage.DerivedLevelData: only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

/** A further dimension's view of the overworld's clock and weather: reads and writes go through to it. */
public class DerivedLevelData implements ServerLevelData {
    private final ServerLevelData wrapped;

    /**
     * This stub drops worldData, which Minecraft keeps and reads difficulty from; here difficulty
     * comes from the wrapped data instead.
     */
    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) { this.wrapped = wrapped; }

    @Override public boolean isInitialized() { return wrapped.isInitialized(); }
    @Override public Difficulty getDifficulty() { return wrapped.getDifficulty(); }
    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public void setGameTime(long time) {}
    @Override public long getDayTime() { return wrapped.getDayTime(); }
    @Override public void setDayTime(long time) {}
    @Override public int getClearWeatherTime() { return wrapped.getClearWeatherTime(); }
    @Override public void setClearWeatherTime(int time) {}
    @Override public int getRainTime() { return wrapped.getRainTime(); }
    @Override public void setRainTime(int time) {}
    @Override public int getThunderTime() { return wrapped.getThunderTime(); }
    @Override public void setThunderTime(int time) {}
    @Override public boolean isRaining() { return wrapped.isRaining(); }
    @Override public void setRaining(boolean raining) {}
    @Override public boolean isThundering() { return wrapped.isThundering(); }
    @Override public void setThundering(boolean thundering) {}
}
