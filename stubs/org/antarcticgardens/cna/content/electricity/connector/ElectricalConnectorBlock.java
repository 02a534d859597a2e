// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorBlock: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.antarcticgardens.cna.CNABlocks;

/** A connector mounted on the block behind its FACING; its block entity ticks on the server. */
public class ElectricalConnectorBlock extends Block implements EntityBlock {
    public ElectricalConnectorBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(BlockStateProperties.FACING); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return CNABlocks.ELECTRICAL_CONNECTOR_ENTITY.create(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (tickLevel, pos, tickState, be) -> ((AbstractElectricalConnector) be).tick();
    }
}
