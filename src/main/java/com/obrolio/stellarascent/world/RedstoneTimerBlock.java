/*
 * Directional redstone emitter whose output follows the POWERED property; the timing lives in
 * RedstoneTimerBlockEntity, which is ticked only on the server. FACING is set opposite to the
 * placer's looking direction. While POWERED is true, the block sends a strength-15 signal, weak
 * and strong alike, only into the block on its FACING side. When it is removed, it notifies the
 * neighbours around itself and around that block.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public final class RedstoneTimerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public RedstoneTimerBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.0F));
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)
            .setValue(BlockStateProperties.POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, BlockStateProperties.POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The opposite of the look direction makes the output face point back toward the player
        // who placed the block.
        return defaultBlockState().setValue(FACING, c.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected boolean isSignalSource(BlockState s) {
        return true;
    }

    @Override
    protected int getSignal(BlockState s, BlockGetter l, BlockPos p, Direction d) {
        // The block at pos.relative(FACING) queries with FACING's opposite, so only it receives
        // 15; every other side gets 0.
        return s.getValue(BlockStateProperties.POWERED)
            && d == s.getValue(FACING).getOpposite() ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState s, BlockGetter l, BlockPos p, Direction d) {
        // Returning the same value as the weak signal makes the block in front strongly powered,
        // so it passes the signal on to its own neighbours.
        return getSignal(s, l, p, d);
    }

    @Override
    protected void onRemove(BlockState old, Level level, BlockPos pos, BlockState next, boolean moved) {
        super.onRemove(old, level, pos, next, moved);
        // Runs only when a different block replaces the timer, so POWERED or FACING changes on the
        // timer itself skip these updates.
        if (!old.is(next.getBlock())) {
            level.updateNeighborsAt(pos, this);
            // The block in front carried the strong signal, so its own neighbours are told as well.
            level.updateNeighborsAt(pos.relative(old.getValue(FACING)), this);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new RedstoneTimerBlockEntity(p, s);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s, BlockEntityType<T> type) {
        // Only the server ticks, and only for the registered timer entity type; in every other
        // case the null ticker disables ticking.
        return !l.isClientSide && type == ModBlocks.REDSTONE_TIMER_ENTITY.get()
            ? (level, pos, state, entity) -> ((RedstoneTimerBlockEntity) entity).tick() : null;
    }
}
