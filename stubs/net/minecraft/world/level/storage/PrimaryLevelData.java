// Plain stand-in for Minecraft's net.minecraft.world.level.storage.PrimaryLevelData: only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;

/** The world's seed and the clock and weather of the overworld, kept in fields and in level.dat's "Data" tag. */
public class PrimaryLevelData implements ServerLevelData, WorldData {
    private long seed;
    private long gameTime;
    private long dayTime;
    private int clearWeatherTime;
    private int rainTime;
    private int thunderTime;
    private boolean raining;
    private boolean thundering;
    private Difficulty difficulty = Difficulty.NORMAL;

    @Override public ServerLevelData overworldData() { return this; }
    public long seed() { return seed; }

    /** The level data as level.dat holds it under "Data". */
    public CompoundTag createTag() {
        // Only the seed, clock, weather, difficulty and initialized flag go in; Minecraft's tag
        // also carries spawn, game rules, version data and more.
        CompoundTag tag = new CompoundTag(), options = new CompoundTag();
        options.putLong("seed", seed);
        tag.put("WorldGenSettings", options);
        tag.putLong("Time", gameTime); tag.putLong("DayTime", dayTime);
        tag.putInt("clearWeatherTime", clearWeatherTime); tag.putInt("rainTime", rainTime); tag.putInt("thunderTime", thunderTime);
        tag.putBoolean("raining", raining); tag.putBoolean("thundering", thundering);
        tag.putByte("Difficulty", (byte) difficulty.getId()); tag.putBoolean("initialized", initialized);
        return tag;
    }

    /** Level data read back from what {@link #createTag()} wrote. */
    public static PrimaryLevelData parse(CompoundTag tag) {
        PrimaryLevelData data = new PrimaryLevelData();
        data.seed = tag.getCompound("WorldGenSettings").getLong("seed");
        data.gameTime = tag.getLong("Time"); data.dayTime = tag.getLong("DayTime");
        data.clearWeatherTime = tag.getInt("clearWeatherTime"); data.rainTime = tag.getInt("rainTime"); data.thunderTime = tag.getInt("thunderTime");
        data.raining = tag.getBoolean("raining"); data.thundering = tag.getBoolean("thundering");
        // An out-of-range difficulty byte throws here, whereas Minecraft's Difficulty.byId wraps
        // it round.
        data.difficulty = Difficulty.values()[tag.getByte("Difficulty")]; data.initialized = tag.getBoolean("initialized");
        return data;
    }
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
