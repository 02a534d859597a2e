// Plain stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: only what this project calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    ServerLevelData overworldData();
}
