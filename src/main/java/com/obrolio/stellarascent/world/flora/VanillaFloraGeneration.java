/*
 * Rewrites vanilla vegetation inside one 16×16×16 chunk section during decoration, using the
 * per-biome species sets built by VanillaFloraRoster.of. filter scans every block, maps it to a
 * species name and clears any managed species that its biome's set does not list. place collects
 * the roster species whose support conditions hold at one spot, checked in sorted order, and uses
 * the seed to pick one of them. It then writes that plant, and an upper half for double plants.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.ecology.WorldBiomes;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * The decoration-time half of the vanilla vegetation rewrite. Removes managed vanilla plants that a biome's
 * roster does not allow, and places roster species at spots whose supporting blocks suit them.
 */
public final class VanillaFloraGeneration {
    /**
     * Only blocks in the minecraft namespace are mapped; blocks from any other namespace yield "",
     * which is not in MANAGED, so filter leaves them alone.
     */
    private static String type(BlockState state) {
        var key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return key.getNamespace().equals("minecraft") ? VanillaFloraRoster.species(key.getPath()) : "";
    }

    public static void filter(LevelChunkSection section, Map<String, Set<String>> roster) {
        // A palette check skips the full 4096-cell scan when no state in the section could map to
        // a managed species.
        if (!section.getStates().maybeHas(state -> VanillaFloraRoster.MANAGED.contains(type(state)))) return;

        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) {
            BlockState state = section.getBlockState(x, y, z);
            String type = type(state);
            if (!VanillaFloraRoster.MANAGED.contains(type)) continue;
            // Noise biomes are stored per 4×4×4 cell, so shifting by 2 picks the cell; for
            // example, block (13, 5, 2) reads biome cell (3, 1, 0).
            Set<String> allowed = roster.get(WorldBiomes.id(section.getNoiseBiome(x >> 2, y >> 2, z >> 2)));
            // A biome absent from the roster keeps all its plants; only a biome that has a set
            // loses the species missing from it.
            if (allowed == null || allowed.contains(type)) continue;

            // A plant holding fluid, such as seagrass or kelp, is replaced by that fluid's block
            // so the water column stays filled; any other plant becomes air.
            BlockState replacement = state.getFluidState().isEmpty()
                    ? Blocks.AIR.defaultBlockState()
                    : state.getFluidState().createLegacyBlock();
            section.setBlockState(x, y, z, replacement);
        }
    }

    /** Applies a roster-owned replacement while Minecraft's feature still owns the original placement. */
    public static boolean place(LevelChunkSection section, int x, int y, int z, Set<String> species, long seed) {
        // A null or empty species set places nothing, and the caller's feature keeps its own
        // placement.
        if (species == null || species.isEmpty()) return false;
        ArrayList<String> supported = new ArrayList<>();
        BlockState state = section.getBlockState(x, y, z);
        BlockState support = section.getBlockState(x, y - 1, z);
        boolean waterColumn = state.is(Blocks.WATER);
        // Iterating a sorted copy fixes the order of the supported list, so the same seed picks
        // the same species whatever the input set's iteration order.
        for (String type : new TreeSet<>(species)) {
            boolean marine = type.equals("kelp") || type.equals("seagrass");
            // Kelp and seagrass are only considered in a water block, and every other species only
            // outside one.
            if (marine != waterColumn) continue;

            if (waterColumn) {
                // Kelp and seagrass need water above and a full block beneath.
                if (!section.getBlockState(x, y + 1, z).is(Blocks.WATER)
                        || !support.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) continue;
            } else if (type.equals("cactus")) {
                // Cactus needs sand below and air on all four sides.
                if (!support.is(BlockTags.SAND)) continue;
                boolean open = true;
                for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    open &= section.getBlockState(x + side[0], y, z + side[1]).isAir();
                }
                if (!open) continue;
            } else if (type.equals("dead_bush")) {
                if (!support.is(BlockTags.SAND) && !support.is(BlockTags.DIRT) && !support.is(BlockTags.TERRACOTTA)) continue;
            } else if (type.equals("sugar_cane")) {
                if (!support.is(BlockTags.SAND) && !support.is(BlockTags.DIRT)) continue;
                // Sugar cane also needs water in at least one block horizontally beside its
                // support block.
                boolean water = false;
                for (int[] side : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    water |= section.getBlockState(x + side[0], y - 1, z + side[1]).is(Blocks.WATER);
                }
                if (!water) continue;
            } else if (type.equals("lily_pad")) {
                if (!support.is(Blocks.WATER)) continue;
            } else if (type.endsWith("mushroom")) {
                // Types ending in "mushroom" (brown_mushroom, red_mushroom) need mycelium or
                // podzol; every remaining type falls through to the dirt-or-moss check.
                if (!support.is(Blocks.MYCELIUM) && !support.is(Blocks.PODZOL)) continue;
            } else if (!support.is(BlockTags.DIRT) && !support.is(Blocks.MOSS_BLOCK)) continue;

            // Tall flowers need air above for their upper half.
            if (Set.of("sunflower", "lilac", "rose_bush", "peony").contains(type)
                    && !section.getBlockState(x, y + 1, z).isAir()) continue;
            supported.add(type);
        }
        if (supported.isEmpty()) return false;

        // floorMod keeps the index non-negative for negative seeds; for example, seed -7 with 3
        // supported types gives index 2.
        int index = Math.floorMod(seed, supported.size());
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(supported.get(index)));
        BlockState replacement = block.defaultBlockState();
        // Sweet berry bushes are placed at age 3 rather than at the default age.
        if (block == Blocks.SWEET_BERRY_BUSH) replacement = replacement.setValue(SweetBerryBushBlock.AGE, 3);
        section.setBlockState(x, y, z, replacement);
        // Double plants get their upper-half state written one block above the lower half.
        if (block instanceof DoublePlantBlock) {
            section.setBlockState(x, y + 1, z, replacement.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER));
        }
        return true;
    }

    private VanillaFloraGeneration() {}
}
