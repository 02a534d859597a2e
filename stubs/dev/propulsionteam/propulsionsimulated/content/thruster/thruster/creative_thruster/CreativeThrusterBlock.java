// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster.CreativeThrusterBlock: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster.thruster.creative_thruster;

import com.simibubi.create.foundation.block.IBE;
import dev.propulsionteam.propulsionsimulated.registries.PropulsionBlocks;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A creative thruster, its nozzle on its FACING side. */
public class CreativeThrusterBlock extends Block implements IBE<CreativeThrusterBlockEntity> {
    public CreativeThrusterBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.FACING); }
    @Override public Class<CreativeThrusterBlockEntity> getBlockEntityClass() { return CreativeThrusterBlockEntity.class; }
    @Override public BlockEntityType<? extends CreativeThrusterBlockEntity> getBlockEntityType() { return PropulsionBlocks.CREATIVE_THRUSTER_ENTITY; }
}
