/*
 * Withers living blocks, meaning vegetation or living cover, at positions PlanetLife reports as
 * airless. Each is replaced with dirt, an empty flower pot, its own fluid or air. sample picks
 * random cells only in sections whose cached flag reports plants, and only in the overworld with a
 * universe catalog loaded; it then calls wither on each living block found. validatePaletteFacts
 * is a fixture-only check that this cached flag tracks palette edits and whole-section network
 * reads.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.PlanetLife;
import com.obrolio.stellarascent.world.PlanetTerrainPalette;
import com.obrolio.stellarascent.world.flora.FloraBlock;
import com.obrolio.stellarascent.world.huge.NativePagePalettes;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Withers living blocks (vegetation and living cover) that have no breathable air.
 */
public final class VacuumPlants {

    /**
     * The section is cast to the interface that carries its cached plant flag; the flag is read,
     * not computed, here.
     */
    private static boolean hasPlants(LevelChunkSection section) {
        return ((SectionPaletteRevision) section).stellarAscent$hasVacuumPlants();
    }

    public static boolean living(BlockState state) {
        return PlanetTerrainPalette.vegetation(state) || PlanetTerrainPalette.livingCover(state);
    }

    /** @return true when the block was converted to a dead replacement. */
    public static boolean wither(ServerLevel level, BlockPos pos, BlockState state) {
        // Flora blocks are left to their own withering handling.
        if (state.getBlock() instanceof com.obrolio.stellarascent.world.flora.FloraBlock) {
            return false;
        }
        if (!living(state) || !PlanetLife.airless(level, pos)) {
            return false;
        }
        // Replacement order: living cover becomes dirt, a potted plant becomes an empty pot, and a
        // waterlogged plant leaves its fluid as a block, so water is kept. Anything else becomes
        // air. Flag 3 updates neighbours and clients.
        BlockState dead = PlanetTerrainPalette.livingCover(state) ? Blocks.DIRT.defaultBlockState()
                : state.getBlock() instanceof FlowerPotBlock ? Blocks.FLOWER_POT.defaultBlockState()
                    : state.getFluidState().isEmpty()
                        ? Blocks.AIR.defaultBlockState() : state.getFluidState().createLegacyBlock();
        level.setBlock(pos, dead, 3);
        return true;
    }

    /** Checks up to three random positions in each section that holds plants and withers airless ones. */
    public static void sample(ServerLevel level, LevelChunk chunk, int speed) {
        // A speed of 0 or less turns sampling off.
        if (speed <= 0 || level.dimension() != Level.OVERWORLD
                || UniverseRegistry.catalog() == null) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos origin = chunk.getPos();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section.hasOnlyAir() || !hasPlants(section)) {
                continue;
            }
            // Sampling is capped at three cells per section: speed 1 tries one, speed 5 tries
            // three.
            for (int n = 0; n < Math.min(3, speed); n++) {
                int x = level.random.nextInt(16);
                int y = level.random.nextInt(16);
                int z = level.random.nextInt(16);
                BlockState state = section.getBlockState(x, y, z);
                if (living(state)) {
                    // Section index maps to world height; with a minimum build height of -64,
                    // section 5 at local y 7 is y = -64 + 80 + 7 = 23.
                    wither(level, new BlockPos(origin.getMinBlockX() + x,
                            level.getMinBuildHeight() + i * 16 + y, origin.getMinBlockZ() + z), state);
                }
            }
        }
    }

    public static void validatePaletteFacts(ServerLevel level) {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                && !Boolean.getBoolean("stellarascent.hugeNativeValidation")) {
            throw new IllegalStateException("Fixture only");
        }
        NativePagePalettes palettes = new NativePagePalettes(level.registryAccess());
        LevelChunkSection section = palettes.decode(palettes.empty(Blocks.STONE.defaultBlockState()));
        LevelChunkSection replacement = palettes.decode(palettes.empty(Blocks.OAK_LEAVES.defaultBlockState()));
        FriendlyByteBuf bytes = new FriendlyByteBuf(Unpooled.buffer());
        try {
            if (hasPlants(section)) {
                throw new IllegalStateException("Stone section contained cached plants");
            }
            // After each edit of one cell, the flag must equal the palette's maybeHas test.
            // maybeHas can still be true for an entry no longer placed, so this checks the flag
            // tracks the palette rather than the current block.
            for (Block block : new Block[]{Blocks.GRASS_BLOCK, Blocks.STONE, Blocks.DANDELION,
                    Blocks.DIRT, Blocks.MOSS_BLOCK, Blocks.AIR}) {
                section.setBlockState(2, 3, 4, block.defaultBlockState());
                if (hasPlants(section) != section.getStates().maybeHas(VacuumPlants::living)) {
                    throw new IllegalStateException("Plant cache missed palette edit " + block);
                }
            }

            // A leaf-filled section is serialised and read into the stone section, so the flag
            // must turn on. The buffer is then cleared and reused for a stone section, which must
            // turn it off.
            replacement.write(bytes);
            section.read(bytes);
            if (!hasPlants(section)) {
                throw new IllegalStateException("Plant cache missed incoming leaf palette");
            }
            bytes.clear();
            palettes.decode(palettes.empty(Blocks.STONE.defaultBlockState())).write(bytes);
            section.read(bytes);
            if (hasPlants(section)) {
                throw new IllegalStateException("Plant cache retained replaced leaf palette");
            }
        } finally {
            // The pooled Netty buffer is released even when a check throws.
            bytes.release();
        }
        StellarAscent.LOGGER.info("VACUUM PLANT CACHE PASSED: stone, living palette edits/removal and network palette replacement");
    }

    private VacuumPlants() {
    }
}
