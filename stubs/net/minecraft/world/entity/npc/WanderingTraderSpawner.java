// Plain stand-in for Minecraft's net.minecraft.world.entity.npc.WanderingTraderSpawner: only what this project calls.
package net.minecraft.world.entity.npc;

import net.minecraft.server.level.ServerLevel;

public class WanderingTraderSpawner {
    /** The number of mobs spawned this tick: the stand-in server spawns no wandering traders. */
    public int tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies) { return 0; }
}
