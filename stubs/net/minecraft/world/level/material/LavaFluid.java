// Plain stand-in for Minecraft's net.minecraft.world.level.material.LavaFluid: only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class LavaFluid extends Fluid {
    /**
     * Always 30; the host uses 10 when ultrawarm.
     */
    public LavaFluid() { super(true, () -> Blocks.LAVA, 30); }

    public int getSpreadDelay(Level level, BlockPos pos, FluidState from, FluidState to) { return getTickDelay(level); }
}
