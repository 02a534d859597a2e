// Plain stand-in for Minecraft's net.minecraft.world.level.storage.ServerLevelData: only what this project calls.
package net.minecraft.world.level.storage;

public interface ServerLevelData extends LevelData {
    void setGameTime(long time);
    void setDayTime(long time);
    int getClearWeatherTime();
    void setClearWeatherTime(int time);
    int getRainTime();
    void setRainTime(int time);
    int getThunderTime();
    void setThunderTime(int time);
    void setRaining(boolean raining);
    void setThundering(boolean thundering);
    boolean isInitialized();
}
