// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderChunkRegion: only what this project calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The 3x3 chunks around a section, read while it compiles. */
public class RenderChunkRegion implements BlockAndTintGetter {
    private final int minChunkX;
    private final int minChunkZ;
    protected final RenderChunk[] chunks;
    protected final Level level;

    RenderChunkRegion(Level level, int minChunkX, int minChunkZ, RenderChunk[] chunks) { this.level = level; this.minChunkX = minChunkX; this.minChunkZ = minChunkZ; this.chunks = chunks; }

    public static int index(int minChunkX, int minChunkZ, int chunkX, int chunkZ) { return chunkX - minChunkX + (chunkZ - minChunkZ) * 3; }

    private RenderChunk getChunk(int chunkX, int chunkZ) { return chunks[index(minChunkX, minChunkZ, chunkX, chunkZ)]; }
    @Override public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }
    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return chunks[index(minChunkX, minChunkZ, pos.getX() >> 4, pos.getZ() >> 4)].getBlockEntity(pos); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getHeight() { return level.getHeight(); }
}
