package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

/** Page edits for the mirrored Nether layer, which takes its sections from a vanilla Nether source. */
final class InteriorPages {
    /**
     * Gives a Nether source section of the ancient debris band (source y 8 to 23, sections 0 and
     * 1) at least one debris block when it has none: a roll from the seed and the chunk picks up
     * to sixteen cells in the band and the first netherrack or basalt among them turns
     * to debris. Other sections, and pages where no roll hits such a block, come back unchanged.
     */
    static CompoundTag ensureAncientDebris(CompoundTag page, NativePagePalettes palettes, long seed, int sy,
                                           int chunkX, int chunkZ) {
        // Only sections 0 and 1 hold the debris band; others are returned untouched and never
        // decoded.
        if (sy != 0 && sy != 1) return page;
        LevelChunkSection section = palettes.decode(page);
        // Section 0 covers local y 8..15 (source 8..15), section 1 local y 0..7 (source 16..23).
        int low = sy == 0 ? 8 : 0, high = sy == 0 ? 15 : 7;
        for (int y = low; y <= high; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
            if (section.getBlockState(x, y, z).is(Blocks.ANCIENT_DEBRIS)) return page;
        // The roll depends only on the seed, the chunk and the section, so the same page always
        // gets the same debris.
        long roll = ProceduralUniverse.mix(seed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L ^ sy * 0x9E3779B9L);
        for (int attempt = 0; attempt < 16; attempt++) {
            roll = ProceduralUniverse.mix(roll + attempt);
            // The low 4 bits pick x, the next 4 pick z, and the bits from 8 up pick y within the
            // 8-row band.
            int x = (int) (roll & 15), z = (int) (roll >>> 4 & 15), y = low + Math.floorMod(roll >>> 8, high - low + 1);
            BlockState state = section.getBlockState(x, y, z);
            if (state.is(Blocks.NETHERRACK) || state.is(Blocks.BASALT)) {
                section.setBlockState(x, y, z, Blocks.ANCIENT_DEBRIS.defaultBlockState());
                // The page is re-encoded only when a block changed, and the first hit ends the
                // search.
                return palettes.encode(section, page);
            }
        }
        // After 16 misses the page keeps no debris.
        return page;
    }

    /**
     * Turns a page upside down for the mirrored layer: block y becomes 15 - y (biome cell y
     * becomes 3 - y), and with turnZ z is mirrored too, so the page is turned about the x axis
     * (its source columns are mirrored on z as well) rather than mirrored. Block entities and
     * scheduled ticks move with their blocks.
     */
    static CompoundTag flip(CompoundTag page, NativePagePalettes palettes, boolean turnZ) {
        // Blocks are read from one decoded section and written to another, so a cell already moved
        // is never read again.
        LevelChunkSection source = palettes.decode(page), target = palettes.decode(page);
        // recreate gives an empty biome container to fill with the mirrored cells.
        PalettedContainer<Holder<Biome>> biomes = source.getBiomes().recreate();
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
            target.setBlockState(x, 15 - y, turnZ ? 15 - z : z, source.getBlockState(x, y, z));
        for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++)
            biomes.set(x, 3 - y, turnZ ? 3 - z : z, source.getNoiseBiome(x, y, z));
        // The copy keeps every other key of the page; only the three lists are replaced.
        CompoundTag metadata = page.copy();
        for (String key : new String[] {"block_entities", "block_ticks", "fluid_ticks"}) {
            ListTag moved = new ListTag();
            // A missing list reads as empty, so pages without block entities or ticks pass
            // through.
            for (Tag raw : page.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag entry = ((CompoundTag) raw).copy();
                // Entries are mirrored on y and, with turnZ, on z, the same way as the blocks they
                // belong to.
                entry.putInt("y", 15 - entry.getInt("y"));
                if (turnZ) entry.putInt("z", 15 - entry.getInt("z"));
                moved.add(entry);
            }
            metadata.put(key, moved);
        }
        // The flipped states go out with the newly filled biomes, not the source's own.
        return palettes.encode(new LevelChunkSection(target.getStates(), biomes), metadata);
    }

    private InteriorPages() {}
}
