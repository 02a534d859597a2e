/*
 * Defines a mountable block whose POWER state is its redstone output, emitted at the same strength
 * on every side. A server-side ticker runs the entity's tick, which writes the gravity reading
 * into POWER. Neighbour changes also prompt the entity to refresh its power.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Mountable gravity meter. Its entity samples the felt acceleration while it has wire power and
 * writes the reading into POWER, which the block emits as redstone on every side.
 */
public final class GravimeterBlock extends MountableDeviceBlock {
    public GravimeterBlock() {
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_BLOCK).strength(2.5F).noOcclusion());
        // A fresh meter starts at POWER 0, so it emits no signal until its entity writes a
        // reading.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // POWER is added after the parent's properties, so those stay part of every state.
        builder.add(BlockStateProperties.POWER);
    }

    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The vanilla POWER property runs 0 to 15, the full redstone range, and the side asked
        // about is ignored.
        return state.getValue(BlockStateProperties.POWER);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, BlockPos neighbour, boolean moving) {
        super.neighborChanged(state, level, pos, source, neighbour, moving);
        // Only the server copy refreshes, since the client learns the result through block
        // updates.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GravimeterBlockEntity meter) meter.refreshPower();
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new GravimeterBlockEntity(pos, state); }

    /**
     * The type check keeps the cast below from ever seeing another block entity type.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only; the reading reaches clients through block updates.
        return !level.isClientSide && type == ModBlocks.GRAVIMETER_ENTITY.get()
                ? (l, p, s, entity) -> ((GravimeterBlockEntity) entity).tick() : null;
    }
}
