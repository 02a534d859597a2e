// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.network.ElectricalNetwork: only what this project calls.
package org.antarcticgardens.cna.content.electricity.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The loaded connectors joined by wires (both ends listing each other). Once a game tick it moves
 * energy from the blocks the connectors are mounted on that give energy to the others that take it.
 */
public class ElectricalNetwork {
    private final Set<BlockPos> connectors = new LinkedHashSet<>();
    private final long builtAt;
    private long transferredAt = Long.MIN_VALUE;

    private ElectricalNetwork(long builtAt) { this.builtAt = builtAt; }

    public boolean builtAt(long gameTime) { return builtAt == gameTime; }

    /** Walks the wires from the connector at start over loaded connectors and gives all it reaches one new network. */
    public static ElectricalNetwork build(Level level, BlockPos start) {
        ElectricalNetwork network = new ElectricalNetwork(level.getGameTime());
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start.immutable());
        while (!open.isEmpty()) {
            BlockPos at = open.poll();
            if (network.connectors.contains(at) || !level.hasChunkAt(at) || !(level.getBlockEntity(at) instanceof AbstractElectricalConnector connector) || connector.isRemoved()) continue;
            network.connectors.add(at);
            connector.setNetwork(network);
            for (BlockPos other : connector.connections())
                if (level.hasChunkAt(other) && level.getBlockEntity(other) instanceof AbstractElectricalConnector peer && peer.isConnected(at)) open.add(other);
        }
        return network;
    }

    /** Once a game tick: each taking block gets what it accepts, drawn from the giving blocks (never from itself). */
    public void transfer(Level level) {
        if (transferredAt == level.getGameTime()) return;
        transferredAt = level.getGameTime();
        Set<BlockPos> supports = new LinkedHashSet<>();
        for (BlockPos at : connectors) if (level.getBlockEntity(at) instanceof AbstractElectricalConnector c) supports.add(c.getSupportingBlockPos());
        for (BlockPos sinkPos : supports) {
            IEnergyStorage sink = storage(level, sinkPos);
            if (sink == null || !sink.canReceive()) continue;
            for (BlockPos sourcePos : supports) {
                IEnergyStorage source = sourcePos.equals(sinkPos) ? null : storage(level, sourcePos);
                if (source == null || !source.canExtract()) continue;
                int amount = Math.min(sink.receiveEnergy(Integer.MAX_VALUE, true), source.extractEnergy(Integer.MAX_VALUE, true));
                if (amount <= 0) continue;
                sink.receiveEnergy(source.extractEnergy(amount, false), false);
            }
        }
    }

    /** The energy of a support block on the face its connector is mounted on. */
    private IEnergyStorage storage(Level level, BlockPos support) {
        for (BlockPos at : connectors) {
            if (!(level.getBlockEntity(at) instanceof AbstractElectricalConnector c) || !c.getSupportingBlockPos().equals(support)) continue;
            BlockState state = c.getBlockState();
            Direction face = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
            IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, support, face);
            if (storage != null) return storage;
        }
        return null;
    }
}
