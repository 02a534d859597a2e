/*
 * Flight brake block: a mountable device that stands upright when placed on top, with a POWERED
 * state property defaulting to false, and a FlightBrakeBlockEntity created for each placed block.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Mountable flight brake device with a powered state. */
public final class FlightBrakeBlock extends MountableDeviceBlock {
    public FlightBrakeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // setValue only works because createBlockStateDefinition has already added POWERED to this
        // block's state definition.
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED,false));
    }

    @Override
    protected boolean uprightOnTop() {
        return true;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState> builder) {
        // Calling super keeps the parent's mounting properties next to POWERED.
        super.createBlockStateDefinition(builder);
        builder.add(BlockStateProperties.POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new FlightBrakeBlockEntity(position,state);
    }
}
