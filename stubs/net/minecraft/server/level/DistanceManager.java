// Plain stand-in for Minecraft's net.minecraft.server.level.DistanceManager: only what this project calls.
package net.minecraft.server.level;

/** Chunk ticket levels; the stand-in loads every chunk on demand and keeps no levels. */
public class DistanceManager {
    /** Every chunk that the stand-in has loaded ticks the entities in it. */
    public boolean inEntityTickingRange(long chunk) { return true; }
}
