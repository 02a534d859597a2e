// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.EmptyLevelChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of nothing: all air, one biome, and it takes no blocks. */
public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) { super(level, pos); this.biome = biome; }

    @Override public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) { return null; }
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biome; }
}
