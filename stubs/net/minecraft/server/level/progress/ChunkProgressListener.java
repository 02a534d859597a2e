// Plain stand-in for Minecraft's net.minecraft.server.level.progress.ChunkProgressListener: only what this project calls.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public interface ChunkProgressListener {
    void updateSpawnPos(ChunkPos pos);
    void onStatusChange(ChunkPos pos, ChunkStatus status);
    void start();
    void stop();
}
