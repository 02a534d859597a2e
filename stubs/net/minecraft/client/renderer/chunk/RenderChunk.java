// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.RenderChunk: only what this project calls.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import java.util.List;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** A chunk as read while a section compiles. */
public class RenderChunk {
    private final LevelChunk wrapped;
    /** Copies of the chunk's section palettes, taken when the compile starts; null for an empty section. */
    private final List<PalettedContainer<BlockState>> sections = new ArrayList<>();
    private final boolean debug;

    public RenderChunk(LevelChunk wrapped) {
        this.wrapped = wrapped;
        this.debug = false; // the stand-in makes no debug worlds
        for (LevelChunkSection section : wrapped.getSections()) sections.add(section.hasOnlyAir() ? null : section.getStates().copy());
    }

    public BlockState getBlockState(BlockPos pos) {
        int i = wrapped.getSectionIndex(pos.getY());
        PalettedContainer<BlockState> states = i < 0 || i >= sections.size() ? null : sections.get(i);
        return states == null ? Blocks.AIR.defaultBlockState() : states.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }
    /**
     * Reads the live chunk, while Minecraft reads a block entity map copied at construction.
     */
    public BlockEntity getBlockEntity(BlockPos pos) { return wrapped.getBlockEntity(pos); }
}
