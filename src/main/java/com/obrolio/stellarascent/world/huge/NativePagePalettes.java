/*
 * Converts chunk sections to and from page compound tags whose "Section" holds block_states and
 * biomes, encoded with the palette codecs. Calling decode reverses what encode writes. The empty
 * method builds a section of one block state with plains biome and encodes it. The block codec is
 * static, and each instance builds its biome codec from the registry access it is given.
 */
package com.obrolio.stellarascent.world.huge;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

/** Encodes and decodes chunk sections as page NBT using the block-state and biome palette codecs. */
public final class NativePagePalettes {
    /**
     * Built over the global block-state registry, with air as the default state.
     */
    private static final Codec<PalettedContainer<BlockState>> BLOCKS = PalettedContainer.codecRW(
        Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
    private final Codec<PalettedContainer<Holder<Biome>>> biomes;
    private final Registry<Biome> registry;

    public NativePagePalettes(RegistryAccess access) {
        registry = access.registryOrThrow(Registries.BIOME);
        // Plains is the default biome; getHolderOrThrow throws if the registry lacks it.
        biomes = PalettedContainer.codecRW(registry.asHolderIdMap(), registry.holderByNameCodec(),
            PalettedContainer.Strategy.SECTION_BIOMES, registry.getHolderOrThrow(Biomes.PLAINS));
    }

    public LevelChunkSection decode(CompoundTag page) {
        CompoundTag section = page.getCompound("Section");
        // A malformed or unparsable palette makes getOrThrow throw instead of yielding a partial
        // section.
        return new LevelChunkSection(
            BLOCKS.parse(NbtOps.INSTANCE, section.get("block_states")).getOrThrow(),
            (PalettedContainerRO<Holder<Biome>>) biomes.parse(NbtOps.INSTANCE, section.get("biomes")).getOrThrow());
    }

    /**
     * Every block is the given state and every biome is plains, and no metadata keys are carried
     * over.
     */
    public CompoundTag empty(BlockState state) {
        PalettedContainer<BlockState> blocks = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
            state, PalettedContainer.Strategy.SECTION_STATES);
        PalettedContainer<Holder<Biome>> biomeRoot = new PalettedContainer<>(registry.asHolderIdMap(),
            registry.getHolderOrThrow(Biomes.PLAINS), PalettedContainer.Strategy.SECTION_BIOMES);
        return encode(new LevelChunkSection(blocks, biomeRoot), new CompoundTag());
    }

    public CompoundTag encode(LevelChunkSection source, CompoundTag metadata) {
        // Copying leaves the caller's tag untouched; any Format or Section key it had is
        // overwritten.
        CompoundTag page = metadata.copy();
        page.putInt("Format", 1);
        CompoundTag section = new CompoundTag();
        section.put("block_states", BLOCKS.encodeStart(NbtOps.INSTANCE,
            source.getStates()).getOrThrow());
        // Copy every biome cell into a fresh container so the encoded palette is rebuilt from the actual contents.
        PalettedContainer<Holder<Biome>> canonical = source.getBiomes().recreate();
        // A section holds 4×4×4 = 64 biome cells, one per 4-block cube.
        for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            canonical.set(x, y, z, source.getNoiseBiome(x, y, z));
        }
        section.put("biomes", biomes.encodeStart(NbtOps.INSTANCE, canonical).getOrThrow());
        page.put("Section", section);
        // Missing lists are added empty, and existing ones are kept as they are.
        for (String key : new String[] {"block_entities", "block_ticks", "fluid_ticks"}) {
            if (!page.contains(key)) page.put(key, new ListTag());
        }
        return page;
    }
}
