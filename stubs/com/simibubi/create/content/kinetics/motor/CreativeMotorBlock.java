// Plain stand-in for the host mod com.simibubi.create.content.kinetics.motor.CreativeMotorBlock: only what this project calls.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A motor with its shaft on its FACING side. */
public class CreativeMotorBlock extends KineticBlock implements IBE<CreativeMotorBlockEntity> {
    public static final BlockEntityType<CreativeMotorBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new CreativeMotorBlockEntity(CreativeMotorBlock.TYPE, pos, state), java.util.Set.of());

    /**
     * With no placement override, every placed motor faces north, whereas Create's motor takes its
     * facing from the placement.
     */
    public CreativeMotorBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(BlockStateProperties.FACING); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.FACING).getAxis(); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face == state.getValue(BlockStateProperties.FACING); }
    @Override public Class<CreativeMotorBlockEntity> getBlockEntityClass() { return CreativeMotorBlockEntity.class; }
    @Override public BlockEntityType<? extends CreativeMotorBlockEntity> getBlockEntityType() { return TYPE; }
}
