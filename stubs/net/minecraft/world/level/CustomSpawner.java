// Plain stand-in for Minecraft's net.minecraft.world.level.CustomSpawner: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface CustomSpawner {
    int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies);
}
