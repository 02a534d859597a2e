// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ImposterProtoChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A finished chunk seen through the proto-chunk type: reads and, when allowed, writes go to the wrapped chunk. */
public class ImposterProtoChunk extends ProtoChunk {
    private final LevelChunk wrapped;
    private final boolean allowWrites;

    public ImposterProtoChunk(LevelChunk wrapped, boolean allowWrites) {
        super(wrapped.getPos(), UpgradeData.EMPTY, wrapped, wrapped.getLevel().registryAccess().registryOrThrow(Registries.BIOME), null);
        this.wrapped = wrapped; this.allowWrites = allowWrites;
    }

    public LevelChunk getWrapped() { return wrapped; }
    @Override public LevelChunkSection[] getSections() { return wrapped.getSections(); }
    @Override public BlockState getBlockState(BlockPos pos) { return wrapped.getBlockState(pos); }
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) { return allowWrites ? wrapped.setBlockState(pos, state, isMoving) : null; }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return wrapped.getBlockEntity(pos); }
}
