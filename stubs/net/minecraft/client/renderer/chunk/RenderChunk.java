// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderChunk: only what this project calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk as read while a section compiles. */
public class RenderChunk {
    private final LevelChunk wrapped;

    public RenderChunk(LevelChunk wrapped) { this.wrapped = wrapped; }

    public BlockState getBlockState(BlockPos pos) { return wrapped.getBlockState(pos); }
    public BlockEntity getBlockEntity(BlockPos pos) { return wrapped.getBlockEntity(pos); }
}
