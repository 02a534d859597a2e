// Plain stand-in for the host mod com.simibubi.create.content.contraptions.pulley.PulleyBlock: only what this project calls.
package com.simibubi.create.content.contraptions.pulley;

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

/** A rope pulley, driven by a horizontal shaft along its HORIZONTAL_AXIS. */
public class PulleyBlock extends KineticBlock implements IBE<PulleyBlockEntity> {
    /**
     * This type is built here with an empty set of valid blocks and no registration. In Create,
     * the pulley's block entity type comes from its registered block entity types.
     */
    public static final BlockEntityType<PulleyBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new PulleyBlockEntity(PulleyBlock.TYPE, pos, state), java.util.Set.of());

    public PulleyBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_AXIS, Direction.Axis.X)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(BlockStateProperties.HORIZONTAL_AXIS); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.HORIZONTAL_AXIS); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face.getAxis() == getRotationAxis(state); }
    @Override public Class<PulleyBlockEntity> getBlockEntityClass() { return PulleyBlockEntity.class; }
    @Override public BlockEntityType<? extends PulleyBlockEntity> getBlockEntityType() { return TYPE; }
}
