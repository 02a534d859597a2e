// Plain stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) { super(properties); }
    /** A falling block over air or fluid drops into it. */
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        if (pos.getY() > level.getMinBuildHeight() && (under.isAir() || !under.getFluidState().isEmpty())) {
            // Drops one block instantly; Minecraft spawns a falling block entity instead.
            level.removeBlock(pos, false);
            level.setBlockAndUpdate(below, state);
        }
    }
}
