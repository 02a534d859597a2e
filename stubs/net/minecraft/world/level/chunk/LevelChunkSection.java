// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;
    private short nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) { this.states = states; this.biomes = biomes; recalcBlockCounts(); }
    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        this(new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES),
            new PalettedContainer<>(biomeRegistry.asHolderIdMap(), biomeRegistry.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES));
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
    public FluidState getFluidState(int x, int y, int z) { return states.get(x, y, z).getFluidState(); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
    /**
     * The useLocks flag is ignored and only the non-air count is kept; the game's locks the
     * container when asked and also counts ticking blocks and fluids.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }
    public boolean hasOnlyAir() { return nonEmptyBlockCount == 0; }
    /**
     * Counts only non-air blocks; the game's also recounts randomly ticking blocks and fluids.
     */
    public void recalcBlockCounts() {
        short n = 0;
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) if (!states.get(x, y, z).isAir()) n++;
        nonEmptyBlockCount = n;
    }
    public PalettedContainer<BlockState> getStates() { return states; }
    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
    public void replaceBiomes(PalettedContainerRO<Holder<Biome>> biomes) { this.biomes = biomes; }
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }
    public void acquire() { states.acquire(); }
    public void release() { states.release(); }

    public void write(FriendlyByteBuf buf) { buf.writeShort(nonEmptyBlockCount); states.write(buf); ((PalettedContainer<Holder<Biome>>) biomes).write(buf); }
    public void read(FriendlyByteBuf buf) {
        nonEmptyBlockCount = buf.readShort();
        states.read(buf);
        PalettedContainer<Holder<Biome>> next = biomes.recreate();
        next.read(buf);
        biomes = next;
    }
}
