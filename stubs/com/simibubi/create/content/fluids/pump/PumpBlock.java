// Plain stand-in for the host mod com.simibubi.create.content.fluids.pump.PumpBlock: only what this project calls.
package com.simibubi.create.content.fluids.pump;

import com.simibubi.create.AllBlocks;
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

/** A pump: pushes fluid out of its FACING side, driven by a shaft along FACING. */
public class PumpBlock extends KineticBlock implements IBE<PumpBlockEntity> {
    /**
     * This type is built with an empty valid-block set rather than taken from Create's registry,
     * so the vanilla validity check rejects every state.
     */
    public static final BlockEntityType<PumpBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new PumpBlockEntity(PumpBlock.TYPE, pos, state), java.util.Set.of());

    /**
     * With no placement override, every placed pump faces north, unlike Create, where the facing
     * follows placement.
     */
    public PumpBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH)); }

    public static boolean isPump(BlockState state) { return state.is(AllBlocks.MECHANICAL_PUMP.get()); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(BlockStateProperties.FACING); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.FACING).getAxis(); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face.getAxis() == getRotationAxis(state); }
    @Override public Class<PumpBlockEntity> getBlockEntityClass() { return PumpBlockEntity.class; }
    @Override public BlockEntityType<? extends PumpBlockEntity> getBlockEntityType() { return TYPE; }
}
