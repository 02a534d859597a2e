// Plain stand-in for Minecraft's net.minecraft.world.level.storage.LevelData: only what this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.Difficulty;

public interface LevelData {
    long getGameTime();
    long getDayTime();
    boolean isRaining();
    boolean isThundering();
    Difficulty getDifficulty();
}
