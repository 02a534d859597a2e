// Plain stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.core.Holder;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** The chunk being generated, seen as a level; reads and writes outside it go to the level. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) { this.level = level; this.center = center; }

    private boolean inCenter(BlockPos pos) { return pos.getX() >> 4 == center.getPos().x && pos.getZ() >> 4 == center.getPos().z; }

    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public long dayTime() { return level.dayTime(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public int getSkyDarken() { return level.getSkyDarken(); }
    @Override public BlockState getBlockState(BlockPos pos) { return inCenter(pos) ? center.getBlockState(pos) : level.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return inCenter(pos) ? center.getBlockEntity(pos) : level.getBlockEntity(pos); }
    /**
     * A write outside the center chunk goes straight to the level here; Minecraft's region writes
     * only into the chunks it was given and refuses one elsewhere.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return inCenter(pos) ? center.setBlockState(pos, state, false) != null : level.setBlock(pos, state, flags); }
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z) { return level.getNoiseBiome(x, y, z); }
}
