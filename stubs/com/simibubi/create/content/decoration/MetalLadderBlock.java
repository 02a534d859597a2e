// Plain stand-in for the host mod com.simibubi.create.content.decoration.MetalLadderBlock: only what this project calls.
package com.simibubi.create.content.decoration;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.LevelReader;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LadderBlock;

public class MetalLadderBlock extends LadderBlock {
    public MetalLadderBlock(Properties properties) { super(properties); }
    /** A ladder stays while the block it hangs on is solid towards it. */
    @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }
}
