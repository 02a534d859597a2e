// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what this project calls.
package net.minecraft.server.level;

public class ChunkMap {
    protected final ServerLevel level;
    private final DistanceManager distanceManager = new DistanceManager();

    public ChunkMap(ServerLevel level) { this.level = level; }

    public DistanceManager getDistanceManager() { return distanceManager; }
}
