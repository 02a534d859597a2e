// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock: only what this project calls.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A bearing whose plate sits on its FACING side, turned by a shaft on its back. */
public class SwivelBearingBlock extends KineticBlock implements IBE<SwivelBearingBlockEntity> {
    public SwivelBearingBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { super.createBlockStateDefinition(builder); builder.add(BlockStateProperties.FACING); }
    @Override public Direction.Axis getRotationAxis(BlockState state) { return state.getValue(BlockStateProperties.FACING).getAxis(); }
    @Override public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) { return face == state.getValue(BlockStateProperties.FACING).getOpposite(); }
    @Override public Class<SwivelBearingBlockEntity> getBlockEntityClass() { return SwivelBearingBlockEntity.class; }
    @Override public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() { return SimBlocks.SWIVEL_BEARING_ENTITY; }
}
