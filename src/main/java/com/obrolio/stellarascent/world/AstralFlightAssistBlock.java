/*
 * Defines a mountable flight-assist block that sends a full-strength redstone signal out of its
 * front face when its block entity reports an arrival signal. Placement, removal and neighbour
 * updates keep the block entity's redstone state and the nearby blocks in step.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Flight-assist device that outputs redstone from its front face.
 */
public final class AstralFlightAssistBlock extends MountableDeviceBlock {
    public AstralFlightAssistBlock(BlockBehaviour.Properties properties) {
        // The block is made non-occluding, so neighbouring faces still render.
        super(properties.noOcclusion());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a top face without sneaking places the block facing back toward the player and
        // attached upward; any other placement is handled by the parent class.
        if (context.getClickedFace() == Direction.UP && !context.isSecondaryUseActive())
            return orient(defaultBlockState(), context.getHorizontalDirection().getOpposite(), Direction.UP);
        return super.getStateForPlacement(context);
    }

    /**
     * Always a signal source, so redstone queries it even while its output is 0.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }

    // Emits a full-strength signal out of the front face while the arrival signal is active
    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The output is either 15 or 0; it is 0 on every other side and whenever the block entity
        // is missing or of another type.
        return direction == state.getValue(BlockStateProperties.FACING).getOpposite()
                && level.getBlockEntity(pos) instanceof AstralFlightAssistBlockEntity assist
                && assist.arrivalSignal() ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direct signal matches the weak one, so the block in front is strongly powered.
        return getSignal(state, level, pos, direction);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        super.onRemove(state, level, pos, next, moving);
        // Neighbours are updated only when the block is replaced by a different block, not when
        // its state changes.
        if (!state.is(next.getBlock())) {
            level.updateNeighborsAt(pos, this);
            // The block in front carried the strong signal, so its own neighbours are told as well.
            level.updateNeighborsAt(pos.relative(state.getValue(BlockStateProperties.FACING)), this);
        }
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new AstralFlightAssistBlockEntity(pos, state); }
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block changed, BlockPos source, boolean moving) {
        super.neighborChanged(state, level, pos, changed, source, moving);
        // On the server, any neighbour change lets the block entity recompute its redstone state.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AstralFlightAssistBlockEntity assist) assist.refreshRedstone();
    }
}
