// Plain stand-in for the host mod com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock: only what this project calls.
package com.simibubi.create.content.kinetics.simpleRelays;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import java.util.List;

/** A shaft along its AXIS, passing rotation from end to end. */
public class ShaftBlock extends KineticBlock implements IBE<KineticBlockEntity> {
    public static final BlockEntityType<KineticBlockEntity> TYPE = new BlockEntityType<>((pos, state) -> new KineticBlockEntity(ShaftBlock.TYPE, pos, state) {
        // Adds no behaviours, whereas Create's shaft block entity carries a bracket behaviour.
        @Override public void addBehaviours(List<BlockEntityBehaviour> behaviours) {}
    }, java.util.Set.of());

    public ShaftBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.Y)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(BlockStateProperties.AXIS); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.AXIS); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face.getAxis() == getRotationAxis(state); }
    @Override public Class<KineticBlockEntity> getBlockEntityClass() { return KineticBlockEntity.class; }
    @Override public BlockEntityType<? extends KineticBlockEntity> getBlockEntityType() { return TYPE; }
}
