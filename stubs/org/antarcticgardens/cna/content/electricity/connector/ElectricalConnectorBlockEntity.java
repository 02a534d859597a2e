// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.ElectricalConnectorBlockEntity: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The plain electrical connector. */
public class ElectricalConnectorBlockEntity extends AbstractElectricalConnector {
    public ElectricalConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
