/*
 * Water, grass and leaves get a biome or fixed tint scaled per channel by albedo; spruce and birch
 * leaves use fixed tints, cherry leaves a fixed unscaled colour, and all other blocks their map
 * colour.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Surface colour for a block: biome-tinted water, grass and leaves, otherwise the map colour. */
public final class SurfaceColors {
  public static final double GRASS_ALBEDO = 0.5782;

  public static int of(BlockState state, BlockGetter level, BlockPos pos, Biome biome) {
    // The fluid is checked first, so waterlogged blocks such as leaves are coloured as water.
    if (state.getFluidState().is(FluidTags.WATER))
      return albedo(biome.getWaterColor(), 0.7);
    if (state.getBlock() instanceof GrassBlock)
      return albedo(biome.getGrassColor(pos.getX(), pos.getZ()), GRASS_ALBEDO);
    if (state.getBlock() instanceof LeavesBlock) {
      int tint =
          state.is(Blocks.SPRUCE_LEAVES)
              ? 0x619961
              : state.is(Blocks.BIRCH_LEAVES) ? 0x80A755 : biome.getFoliageColor();
      // The cherry check comes after the tint choice, so cherry leaves skip scaling entirely.
      return state.is(Blocks.CHERRY_LEAVES) ? 0xC991A9 : albedo(tint, 0.55);
    }
    return state.getMapColor(level, pos).col;
  }

  public static int albedo(int rgb, double gain) {
    int out = 0;
    // Scales the blue, green and red bytes (shifts 0, 8, 16) separately and drops the top byte;
    // for example 0x80A755 at gain 0.55 gives 0x465C2F.
    for (int shift = 0; shift <= 16; shift += 8) {
      out |= (int) Math.round(((rgb >> shift) & 0xff) * gain) << shift;
    }
    return out;
  }

  private SurfaceColors() {}
}
