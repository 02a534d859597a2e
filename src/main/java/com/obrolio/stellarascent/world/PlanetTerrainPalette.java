/*
 * Rewrites natural block states into the material a planet's environment calls for. The
 * four-argument material runs in a fixed order: on airless worlds it first removes life (living
 * soil becomes gravel, filled pots are emptied, vegetation becomes air or its own fluid); then it
 * returns original planets, air and block-entity blocks as they are. Every other block is
 * classified by kind into an EnvironmentMaterials.Kind and passed with the planet and temperature
 * to EnvironmentMaterials.terrain. The resulting Change is turned into a concrete block state by
 * apply.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.world.flora.FloraBlock;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CoralBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Maps natural source blocks to the contextual palette for this planet and temperature. */
public final class PlanetTerrainPalette {
    /**
     * Takes airlessness from planet.airless(); the four-argument form lets a caller decide it
     * separately from the planet.
     */
    public static BlockState material(BlockState original, PlanetEnvironment planet, double kelvin) {
        return material(original, planet, kelvin, planet.airless());
    }

    public static BlockState material(
        BlockState original, PlanetEnvironment planet, double kelvin, boolean airless
    ) {
        // The airless stripping comes before the planet.original() check, so even an original
        // planet loses grass, potted plants and vegetation when airless is true. Bee nests count
        // as vegetation, so they are removed here even though they carry block entities.
        if (airless) {
            // Grass block and mycelium would also classify as SOIL, but on airless worlds they
            // become gravel here before kind is consulted.
            if (livingCover(original)) return Blocks.GRAVEL.defaultBlockState();
            // vegetation also matches a filled pot, so this check must come first to keep the pot
            // and only empty it instead of deleting it.
            if (original.getBlock() instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR) {
                return Blocks.FLOWER_POT.defaultBlockState();
            }
            if (vegetation(original)) {
                // A waterlogged plant leaves its fluid behind as a fluid block; a dry one becomes
                // air.
                return original.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState()
                    : original.getFluidState().createLegacyBlock();
            }
        }
        // Block entities are returned untouched here, and kind would also map them to OTHER.
        if (planet.original() || original.isAir() || original.hasBlockEntity()) {
            return original;
        }
        return apply(original, EnvironmentMaterials.terrain(kind(original), planet, kelvin));
    }

    /** Returns the material unchanged. */
    public static BlockState surface(BlockState material, boolean exposed, double kelvin) {
        return material;
    }

    /**
     * Only consulted on airless worlds. Dirt, coarse dirt and podzol are absent, so they survive
     * to the kind mapping as SOIL.
     */
    public static boolean livingCover(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.MYCELIUM) || state.is(Blocks.MOSS_BLOCK)
            || state.is(Blocks.ROOTED_DIRT);
    }

    /**
     * Combines class checks, which cover whole plant families including the mod's FloraBlock, with
     * single blocks that share no plant class, such as melon, pumpkin, bee nest and the sculk
     * family. A flower pot only counts while it holds something.
     */
    public static boolean vegetation(BlockState state) {
        Block block = state.getBlock();
        return block instanceof FloraBlock || block instanceof BushBlock || block instanceof GrowingPlantBlock
            || block instanceof LeavesBlock || block instanceof CactusBlock
            || block instanceof SugarCaneBlock || block instanceof BambooStalkBlock
            || block instanceof VineBlock || block instanceof CocoaBlock
            || block instanceof BaseCoralPlantTypeBlock || block instanceof CoralBlock
            || block instanceof HugeMushroomBlock
            || (block instanceof FlowerPotBlock pot && pot.getPotted() != Blocks.AIR)
            || state.is(Blocks.BIG_DRIPLEAF) || state.is(Blocks.BIG_DRIPLEAF_STEM)
            || state.is(Blocks.SEA_PICKLE) || state.is(Blocks.FROGSPAWN)
            || state.is(Blocks.TURTLE_EGG) || state.is(Blocks.MOSS_CARPET)
            || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.HANGING_ROOTS)
            || state.is(Blocks.MANGROVE_ROOTS) || state.is(Blocks.MUDDY_MANGROVE_ROOTS)
            || state.is(Blocks.SPORE_BLOSSOM) || state.is(Blocks.MELON)
            || state.is(Blocks.PUMPKIN) || state.is(Blocks.BEE_NEST)
            || state.is(Blocks.SCULK) || state.is(Blocks.SCULK_VEIN)
            || state.is(Blocks.SCULK_SENSOR) || state.is(Blocks.SCULK_CATALYST)
            || state.is(Blocks.SCULK_SHRIEKER);
    }

    /**
     * First match wins. Leaves and vine are also vegetation, but they reach TREE because that test
     * precedes the BUSH fallback. All other vegetation becomes BUSH, and anything unlisted becomes
     * OTHER.
     */
    public static EnvironmentMaterials.Kind kind(BlockState state) {
        if (state.hasBlockEntity()) return EnvironmentMaterials.Kind.OTHER;
        // Only the water block itself matches, so waterlogged blocks are not treated as water. The
        // source flag of the fluid state splits source from flowing water.
        if (state.is(Blocks.WATER)) return state.getFluidState().isSource()
            ? EnvironmentMaterials.Kind.WATER_SOURCE : EnvironmentMaterials.Kind.WATER_FLOWING;
        if (state.is(Blocks.ICE)) return EnvironmentMaterials.Kind.ICE;
        // Blue ice is folded into the same PACKED_ICE kind as packed ice.
        if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) {
            return EnvironmentMaterials.Kind.PACKED_ICE;
        }
        if (state.is(Blocks.SNOW)) return EnvironmentMaterials.Kind.SNOW;
        if (state.is(Blocks.SNOW_BLOCK)) return EnvironmentMaterials.Kind.SNOW_BLOCK;
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
            || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM)) {
            return EnvironmentMaterials.Kind.SOIL;
        }
        if (state.is(Blocks.STONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE)
            || state.is(Blocks.GRANITE)) {
            return EnvironmentMaterials.Kind.ROCK;
        }
        if (state.is(BlockTags.LEAVES) || state.is(Blocks.VINE)) {
            return EnvironmentMaterials.Kind.TREE;
        }
        return vegetation(state) ? EnvironmentMaterials.Kind.BUSH : EnvironmentMaterials.Kind.OTHER;
    }

    /**
     * KEEP returns the original with all its properties. Every other choice yields the default
     * state of the target block, so properties such as facing or axis are dropped.
     */
    public static BlockState apply(BlockState original, EnvironmentMaterials.Change choice) {
        if (choice == EnvironmentMaterials.Change.KEEP) return original;
        Block block = switch (choice) {
            case AIR -> Blocks.AIR;
            case WATER -> Blocks.WATER;
            case ICE -> Blocks.ICE;
            case LAVA -> Blocks.LAVA;
            case GRAVEL -> Blocks.GRAVEL;
            case SANDSTONE -> Blocks.SANDSTONE;
            case STONE -> Blocks.STONE;
            case SMOOTH_BASALT -> Blocks.SMOOTH_BASALT;
            case BASALT -> Blocks.BASALT;
            case RED_SANDSTONE -> Blocks.RED_SANDSTONE;
            case TERRACOTTA -> Blocks.TERRACOTTA;
            case CALCITE -> Blocks.CALCITE;
            case DIORITE -> Blocks.DIORITE;
            case SNOW_BLOCK -> Blocks.SNOW_BLOCK;
            // Any Change other than KEEP that has no case here throws, so a new Change constant
            // needs a matching case.
            default -> throw new IllegalArgumentException("Unmapped material");
        };
        BlockState result = block.defaultBlockState();
        // Only lava copies the original's LEVEL. For example, flowing water at level 3 becomes
        // lava at level 3, whereas a WATER choice always yields the default-level state.
        if (choice == EnvironmentMaterials.Change.LAVA && original.hasProperty(LiquidBlock.LEVEL)) {
            result = result.setValue(LiquidBlock.LEVEL, original.getValue(LiquidBlock.LEVEL));
        }
        return result;
    }

    private PlanetTerrainPalette() {}
}
