// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.nbt.CompoundTag;
import java.util.function.Consumer;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) { super(pos, level, level.registryAccess().registryOrThrow(Registries.BIOME)); this.level = level; }

    public Level getLevel() { return level; }
    public LevelChunkTicks<Block> getBlockTicks() { return blockTicks; }
    public LevelChunkTicks<Fluid> getFluidTicks() { return fluidTicks; }
    /** Hands the chunk's block tick container to the level, which runs its due ticks. */
    public void registerTickContainerInLevel(net.minecraft.server.level.ServerLevel level) { level.getBlockTicks().addContainer(getPos(), blockTicks); }
    public ChunkSkyLightSources getSkyLightSources() { return new ChunkSkyLightSources(this); }
    /**
     * Always FULL here; Minecraft answers the chunk's current status.
     */
    public FullChunkStatus getFullStatus() { return FullChunkStatus.FULL; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    /** Reads the biomes of every section, as the client does when the server resends them. */
    public void replaceBiomes(FriendlyByteBuf buf) {
        for (LevelChunkSection section : sections) {
            PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = section.getBiomes().recreate();
            biomes.read(buf);
            section.replaceBiomes(biomes);
        }
    }

    /** Sets the state; in a server level, Sable hears of each change (its plots' bounds and mass). */
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = super.setBlockState(pos, state, isMoving);
        if (old != null && old != state && level instanceof net.minecraft.server.level.ServerLevel server)
            dev.ryanhcode.sable.SableCommonEvents.handleBlockChange(server, this, pos.getX(), pos.getY(), pos.getZ(), old, state);
        return old;
    }
    /** A position ticks while its chunk is loaded in its level. */
    public boolean isTicking(BlockPos pos) { return level.loadedChunk(getPos().toLong()) == this; }
    public void setBlockEntity(BlockEntity blockEntity) { putBlockEntity(blockEntity); }
    @Override public void removeBlockEntity(BlockPos pos) { super.removeBlockEntity(pos); }
    /** Reads the sections the server sent, as the client does for a chunk packet; block entities come through the consumer's data. */
    public void replaceWithPacketData(FriendlyByteBuf buf, CompoundTag heightmaps, Consumer<?> blockEntities) {
        // The heightmaps tag and the consumer go unused here; Minecraft sets the height maps from
        // the tag and reads block entities through the consumer.
        for (LevelChunkSection section : sections) section.read(buf);
    }
}
