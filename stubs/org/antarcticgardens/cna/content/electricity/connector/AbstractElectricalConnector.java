// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.connector.AbstractElectricalConnector: only what this project calls.
package org.antarcticgardens.cna.content.electricity.connector;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.antarcticgardens.cna.content.electricity.network.ElectricalNetwork;
import org.antarcticgardens.cna.content.electricity.wire.WireType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** A wire connector: the connectors it is wired to, each with its wire type, and the network they make. */
public abstract class AbstractElectricalConnector extends BlockEntity {
    protected final Map<BlockPos, WireType> connectorPositions = new HashMap<>();
    private ElectricalNetwork network;

    public AbstractElectricalConnector(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    /** Where wires attach, relative to the block's corner: its centre. */
    public Vec3 getConnectionPoint() { return new Vec3(0.5, 0.5, 0.5); }
    public boolean isConnected(BlockPos other) { return connectorPositions.containsKey(other); }
    /** The block the connector is mounted on: behind its facing, else below it. */
    public BlockPos getSupportingBlockPos() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? worldPosition.relative(state.getValue(BlockStateProperties.FACING).getOpposite()) : worldPosition.below();
    }

    public Set<BlockPos> connections() { return connectorPositions.keySet(); }
    public ElectricalNetwork getNetwork() { return network; }
    public void setNetwork(ElectricalNetwork network) { this.network = network; }

    /** Wires this connector and the other together with the given wire (both list each other) and joins their networks. */
    public void connect(AbstractElectricalConnector other, WireType type) {
        connectorPositions.put(other.getBlockPos(), type);
        other.connectorPositions.put(worldPosition, type);
        for (AbstractElectricalConnector c : new AbstractElectricalConnector[]{this, other}) {
            c.setChanged();
            if (c.level != null) c.level.sendBlockUpdated(c.worldPosition, c.getBlockState(), c.getBlockState(), 3);
        }
        if (level != null) ElectricalNetwork.build(level, worldPosition);
    }

    /** One server tick: the network is walked again once a tick (wires may have gone) and moves its energy. */
    public void tick() {
        if (level == null || level.isClientSide) return;
        if (network == null || !network.builtAt(level.getGameTime())) ElectricalNetwork.build(level, worldPosition);
        network.transfer(level);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag links = new ListTag();
        connectorPositions.forEach((pos, type) -> {
            CompoundTag link = new CompoundTag();
            link.put("position", NBTHelper.writeVec3i(pos));
            link.putString("type", type.name());
            links.add(link);
        });
        tag.put("connections", links);
    }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        connectorPositions.clear();
        for (Tag t : tag.getList("connections", Tag.TAG_COMPOUND)) {
            CompoundTag link = (CompoundTag) t;
            ListTag position = link.getList("position", Tag.TAG_INT);
            if (position.size() != 3) continue;
            connectorPositions.put(new BlockPos(position.getInt(0), position.getInt(1), position.getInt(2)), link.contains("type") ? WireType.valueOf(link.getString("type")) : WireType.COPPER);
        }
    }
}
