// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.antarcticgardens.cna.content.electricity.wire.WireType;

import java.util.HashMap;
import java.util.Map;

/** A wire connector: the connectors it is wired to, each with its wire type. */
public abstract class AbstractElectricalConnector extends BlockEntity {
    protected final Map<BlockPos, WireType> connectorPositions = new HashMap<>();

    public AbstractElectricalConnector(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** Where wires attach, relative to the block's corner: its centre. */
    public Vec3 getConnectionPoint() { return new Vec3(0.5, 0.5, 0.5); }
    public boolean isConnected(BlockPos other) { return connectorPositions.containsKey(other); }
    /** The block the connector is mounted on: behind its facing, else below it. */
    public BlockPos getSupportingBlockPos() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? worldPosition.relative(state.getValue(BlockStateProperties.FACING).getOpposite()) : worldPosition.below();
    }
}
