// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStatusTasks: only what this project calls.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() {}
}
