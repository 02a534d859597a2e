// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: only what this project calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Writes a chunk as the host saves it: its position, each section's Y with its block states and biomes in the paletted
 * form, the block entities with their ids and positions, and the (here always empty) block and fluid tick lists.
 */
public final class ChunkSerializer {
    private static final com.mojang.serialization.Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    private ChunkSerializer() {}

    /**
     * Unlike Minecraft's ChunkSerializer.write, no DataVersion, Status, LastUpdate, InhabitedTime,
     * Heightmaps, light arrays, structures or PostProcessing are written, and the sections cover
     * only the chunk's own section array.
     */
    public static CompoundTag write(ServerLevel level, ChunkAccess chunk) {
        Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
        var biomeCodec = PalettedContainer.codecRW(biomeRegistry.asHolderIdMap(), biomeRegistry.holderByNameCodec(),
                PalettedContainer.Strategy.SECTION_BIOMES, biomeRegistry.getHolderOrThrow(Biomes.PLAINS));
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("yPos", chunk.getMinSection());
        tag.putInt("zPos", chunk.getPos().z);
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.getSections();
        for (int i = 0; i < all.length; i++) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) chunk.getSectionYFromSectionIndex(i));
            section.put("block_states", (Tag) BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, all[i].getStates()).getOrThrow());
            PalettedContainer<Holder<Biome>> biomes = all[i].getBiomes().recreate();
            for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) biomes.set(x, y, z, all[i].getNoiseBiome(x, y, z));
            section.put("biomes", (Tag) biomeCodec.encodeStart(NbtOps.INSTANCE, biomes).getOrThrow());
            sections.add(section);
        }
        tag.put("sections", sections);
        ListTag blockEntities = new ListTag();
        for (var pos : chunk.getBlockEntitiesPos()) {
            BlockEntity be = chunk.getBlockEntity(pos);
            if (be != null) blockEntities.add(be.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("block_entities", blockEntities);
        tag.put("block_ticks", new ListTag());
        tag.put("fluid_ticks", new ListTag());
        return tag;
    }
}
