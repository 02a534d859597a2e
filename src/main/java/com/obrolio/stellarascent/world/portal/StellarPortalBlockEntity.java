/*
 * Holds a projector's state: a persistent gateway identity, a target with -1 for none, an arrival
 * mode and a powered flag fed by wire power. refreshPower consumes power on each call and closes
 * the gateway through StellarGateways while unpowered. It sends a block update when the flag
 * flips. Server instances stay in LOADED from onLoad until setRemoved. All fields are saved to
 * NBT, and the full tag also goes to clients.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;
import com.obrolio.stellarascent.world.ModBlocks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class StellarPortalBlockEntity extends BlockEntity {
    /** Server-side projectors currently loaded in any dimension. */
    public static final Set<StellarPortalBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
    /**
     * Random only until loadAdditional restores the saved GatewayId, so a projector keeps the same
     * gateway id across reloads.
     */
    private UUID identity = UUID.randomUUID();
    /**
     * -1 means no target; loadAdditional also falls back to -1 when the tag has no Target.
     */
    private int target = -1;
    private PortalDestination destination = PortalDestination.CORE;
    public final AutopilotPower power = new AutopilotPower();
    private boolean powered;
    public boolean powered() { return powered; }
    public IEnergyStorage powerInput(Direction side) { return DeviceWirePower.input(this, power, side); }
    public void refreshPower() {
        if (!(level instanceof ServerLevel server)) return;
        boolean next = DeviceWirePower.consume(this, power); boolean changed = next != powered; powered = next;
        // Closing is checked on every unpowered refresh, not only on a change, so an ACTIVE block
        // or open gateway is shut whenever power is absent.
        if (!next && (getBlockState().getValue(StellarPortalBlock.ACTIVE) || StellarGateways.isOpen(server, identity))) StellarGateways.close(server, identity);
        // Flag 3 combines the neighbour-update and send-to-clients bits, so clients get the new
        // powered value through getUpdateTag.
        if (changed) { setChanged(); level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3); }
    }

    public StellarPortalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.STELLAR_PORTAL_ENTITY.get(), pos, state);
    }

    public UUID identity() { return identity; }
    public int target() { return target; }
    public PortalDestination destination() { return destination; }

    public void configure(int target, PortalDestination destination) {
        this.target = target;
        this.destination = destination;
        setChanged();
        // Before the entity is placed in a level, only the dirty mark applies.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Power is unknown after loading until the next refresh.
        if (level != null && !level.isClientSide) { powered = false; LOADED.add(this); }
    }

    /**
     * Leaves LOADED before the base removal, mirroring the add in onLoad.
     */
    @Override public void setRemoved() { LOADED.remove(this); super.setRemoved(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Powered", powered);
        tag.putUUID("GatewayId", identity);
        tag.putInt("Target", target);
        tag.putString("Arrival", destination.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // On the server, onLoad resets this afterwards; on clients, this is where the update tag's
        // powered flag is applied.
        powered = tag.getBoolean("Powered");
        if (tag.hasUUID("GatewayId")) identity = tag.getUUID("GatewayId");
        target = tag.contains("Target") ? tag.getInt("Target") : -1;
        // A missing or unknown Arrival string throws in parse and falls back to CORE instead of
        // failing the load.
        try { destination = PortalDestination.parse(tag.getString("Arrival")); }
        catch (IllegalArgumentException ignored) { destination = PortalDestination.CORE; }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
