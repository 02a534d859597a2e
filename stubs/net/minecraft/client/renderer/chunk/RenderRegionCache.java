// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderRegionCache: only what this project calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

public class RenderRegionCache {
    /** The 3x3 chunks around the section; null when asked for nothing over an empty section. */
    public RenderChunkRegion createRegion(Level level, SectionPos pos, boolean nullForEmpty) {
        // Never returns null, because nullForEmpty is ignored, unlike Minecraft.
        int minX = pos.x() - 1, minZ = pos.z() - 1;
        RenderChunk[] chunks = new RenderChunk[9];
        for (int z = 0; z < 3; z++) for (int x = 0; x < 3; x++) chunks[RenderChunkRegion.index(minX, minZ, minX + x, minZ + z)] = new RenderChunk(level.getChunk(minX + x, minZ + z));
        return new RenderChunkRegion(level, minX, minZ, chunks);
    }
}
