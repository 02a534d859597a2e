// Plain stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/**
 * Both scheduleTick defaults are empty here; Minecraft's levels queue ticks.
 */
public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    long getGameTime();
    long dayTime();
    /** Full moon on day 0, then a phase each day through new moon on day 4, over an eight-day cycle. */
    default int getMoonPhase() { return (int) (dayTime() / 24000L % 8L + 8L) % 8; }
    default float getMoonBrightness() { return new float[]{1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[getMoonPhase()]; }
    /** Runs the block's tick after the delay, if it is still there; only a server level keeps such ticks. */
    default void scheduleTick(BlockPos pos, Block block, int delay) {}
    /** Fluids do not flow in the stand-in, so a fluid tick has nothing to run. */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {}
}
