// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.PatrolSpawner: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.server.level.ServerLevel;

public class PatrolSpawner {
    /** The number of mobs spawned this tick: the stand-in server spawns no patrols. */
    public int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies) { return 0; }
}
