/*
 * Builds a lookup table from each SurvivalTerrain.Material to the block state placed for it. The
 * table is filled once when the class initializes and is read by ordinal through state. The switch
 * expression has no default branch, so adding a Material without a matching block is a compile
 * error instead of a missing entry at run time. Leaf blocks have their distance property set to 1
 * before being stored, while every other material keeps its block's default state.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Fixed block-state constants for the deterministic survival terrain. */
final class SurvivalPalette {
    /**
     * Indexed by Material.ordinal() and sized from the enum, so every constant has a slot.
     */
    private static final BlockState[] STATES = new BlockState[SurvivalTerrain.Material.values().length];

    static {
        for (SurvivalTerrain.Material material : SurvivalTerrain.Material.values()) {
            Block block = switch (material) {
                case AIR -> Blocks.AIR;
                case STONE -> Blocks.STONE;
                case DEEPSLATE -> Blocks.DEEPSLATE;
                case GRASS -> Blocks.GRASS_BLOCK;
                case DIRT -> Blocks.DIRT;
                case SAND -> Blocks.SAND;
                case GRAVEL -> Blocks.GRAVEL;
                case CLAY -> Blocks.CLAY;
                case WATER -> Blocks.WATER;
                case LAVA -> Blocks.LAVA;
                case OBSIDIAN -> Blocks.OBSIDIAN;
                case COAL -> Blocks.COAL_ORE;
                case IRON -> Blocks.IRON_ORE;
                case COPPER -> Blocks.COPPER_ORE;
                case GOLD -> Blocks.GOLD_ORE;
                case REDSTONE -> Blocks.REDSTONE_ORE;
                case LAPIS -> Blocks.LAPIS_ORE;
                case DIAMOND -> Blocks.DIAMOND_ORE;
                case EMERALD -> Blocks.EMERALD_ORE;
                case DEEP_IRON -> Blocks.DEEPSLATE_IRON_ORE;
                case DEEP_GOLD -> Blocks.DEEPSLATE_GOLD_ORE;
                case DEEP_REDSTONE -> Blocks.DEEPSLATE_REDSTONE_ORE;
                case DEEP_LAPIS -> Blocks.DEEPSLATE_LAPIS_ORE;
                case DEEP_DIAMOND -> Blocks.DEEPSLATE_DIAMOND_ORE;
                case OAK_LOG -> Blocks.OAK_LOG;
                case OAK_LEAVES -> Blocks.OAK_LEAVES;
                case BIRCH_LOG -> Blocks.BIRCH_LOG;
                case BIRCH_LEAVES -> Blocks.BIRCH_LEAVES;
                case SPRUCE_LOG -> Blocks.SPRUCE_LOG;
                case SPRUCE_LEAVES -> Blocks.SPRUCE_LEAVES;
                case JUNGLE_LOG -> Blocks.JUNGLE_LOG;
                case JUNGLE_LEAVES -> Blocks.JUNGLE_LEAVES;
                case ACACIA_LOG -> Blocks.ACACIA_LOG;
                case ACACIA_LEAVES -> Blocks.ACACIA_LEAVES;
                case DARK_OAK_LOG -> Blocks.DARK_OAK_LOG;
                case DARK_OAK_LEAVES -> Blocks.DARK_OAK_LEAVES;
                // Each plant material maps to one specific block, so all generated flowers and
                // grass are identical.
                case FLOWER -> Blocks.DANDELION;
                case TALL_GRASS -> Blocks.SHORT_GRASS;
                case COBBLE -> Blocks.COBBLESTONE;
                case MOSSY_COBBLE -> Blocks.MOSSY_COBBLESTONE;
                case PLANKS -> Blocks.OAK_PLANKS;
                case BOOKSHELF -> Blocks.BOOKSHELF;
                case CRAFTING_TABLE -> Blocks.CRAFTING_TABLE;
                case HAY -> Blocks.HAY_BLOCK;
                case MELON -> Blocks.MELON;
                case PUMPKIN -> Blocks.PUMPKIN;
                case MOSS -> Blocks.MOSS_BLOCK;
                case TUFF -> Blocks.TUFF;
                case GRANITE -> Blocks.GRANITE;
                case DIORITE -> Blocks.DIORITE;
                case ANDESITE -> Blocks.ANDESITE;
            };
            // Apart from leaf distance, properties stay at their defaults, so logs keep their
            // default axis.
            BlockState state = block.defaultBlockState();
            if (block instanceof LeavesBlock) {
                // Generated leaves start at distance 1 from a log.
                state = state.setValue(LeavesBlock.DISTANCE, 1);
            }
            // Each material writes its own slot, so the table is complete after the loop.
            STATES[material.ordinal()] = state;
        }
    }

    /**
     * Returns the shared state instance, so a given material always yields the same object.
     */
    static BlockState state(SurvivalTerrain.Material material) { return STATES[material.ordinal()]; }
    private SurvivalPalette() {}
}
