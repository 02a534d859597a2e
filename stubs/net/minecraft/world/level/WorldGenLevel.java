// Plain stand-in for Minecraft's net.minecraft.world.level.WorldGenLevel: only what this project calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
