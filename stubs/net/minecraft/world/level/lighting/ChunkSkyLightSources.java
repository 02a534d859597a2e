// Plain stand-in for Minecraft's net.minecraft.world.level.lighting.ChunkSkyLightSources: only what this project calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** For each column of a chunk, the lowest height that still sees the sky, read from the chunk's blocks. */
public class ChunkSkyLightSources {
    private final ChunkAccess chunk;

    public ChunkSkyLightSources(ChunkAccess chunk) { this.chunk = chunk; }

    public int getLowestSourceY(int x, int z) {
        // Rescans the column on each call; the host keeps these heights stored.
        int bx = chunk.getPos().getMinBlockX() + x, bz = chunk.getPos().getMinBlockZ() + z;
        for (int y = chunk.getMaxBuildHeight() - 1; y >= chunk.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(bx, y, bz);
            if (chunk.getBlockState(pos).getLightBlock(chunk, pos) > 0) return y + 1;
        }
        return chunk.getMinBuildHeight();
    }
}
