// Plain stand-in for Minecraft's net.minecraft.world.level.block.LeavesBlock: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.util.RandomSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) { super(properties); registerDefaultState(stateDefinition.any().setValue(DISTANCE, 7).setValue(PERSISTENT, false).setValue(WATERLOGGED, false)); }
    public static final IntegerProperty DISTANCE = BlockStateProperties.DISTANCE;
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(DISTANCE, PERSISTENT, WATERLOGGED); }
    /** Leaves keep their distance (in blocks, up to 7) to the nearest log. */
    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int distance = 7;
        for (Direction d : Direction.values()) {
            BlockState near = level.getBlockState(pos.relative(d));
            // Only LeavesBlock neighbours count here; Minecraft reads DISTANCE from any neighbour
            // block that has the property.
            if (near.is(BlockTags.LOGS)) distance = 1;
            else if (near.getBlock() instanceof LeavesBlock) distance = Math.min(distance, near.getValue(DISTANCE) + 1);
        }
        if (distance != state.getValue(DISTANCE)) level.setBlockAndUpdate(pos, state.setValue(DISTANCE, distance));
    }
    /** Leaves that no log holds decay, unless placed by a player. */
    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Removes the block without dropping items; Minecraft's LeavesBlock drops its resources
        // before removing decaying leaves.
        if (!state.getValue(PERSISTENT) && state.getValue(DISTANCE) == 7) level.removeBlock(pos, false);
    }
}
