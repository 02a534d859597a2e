// Plain stand-in for Minecraft's net.minecraft.world.level.BaseSpawner: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/** A spawner's clock: it counts down while a player is within range and restarts when it would spawn. The stand-in makes no mobs. */
public class BaseSpawner {
    private int spawnDelay = 20;
    private int minSpawnDelay = 200;
    private int requiredPlayerRange = 16;

    public void load(Level level, BlockPos pos, CompoundTag tag) {
        spawnDelay = tag.getShort("Delay");
        if (tag.contains("MinSpawnDelay")) minSpawnDelay = tag.getShort("MinSpawnDelay");
        if (tag.contains("RequiredPlayerRange")) requiredPlayerRange = tag.getShort("RequiredPlayerRange");
    }

    public void serverTick(ServerLevel level, BlockPos pos) {
        if (!level.hasNearbyAlivePlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, requiredPlayerRange)) return;
        if (spawnDelay > 0) spawnDelay--; else spawnDelay = minSpawnDelay;
    }
}
