package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.DeviceWirePower;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A device fed through an autopilot wire attached to it. The power state is re-read on the server
 * by refreshPower, saved as "WirePowered" and sent to clients with the block update.
 */
public abstract class WiredDeviceBlockEntity extends BlockEntity {
    /**
     * This storage is public and is filled through powerInput and drained by consume.
     */
    public final AutopilotPower power = new AutopilotPower();
    private boolean powered;

    protected WiredDeviceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The storage a wire on this side may fill, or null when no wire of this device is there. */
    public IEnergyStorage powerInput(Direction side) { return DeviceWirePower.input(this, power, side); }

    public boolean powered() { return powered; }

    /** Devices that run without wire power count as powered at all times. */
    public boolean requiresWirePower() { return true; }

    /** Called on the server whenever the power state changes. */
    protected void powerChanged(boolean powered) {
    }

    /**
     * Re-reads wire power on the server, spending one unit, and syncs a change to clients;
     * returns the current state. On the client it only returns the last synced state.
     */
    public boolean refreshPower() {
        if (level == null || level.isClientSide) return powered;
        // Devices that need no wire never call consume, so they never spend power.
        boolean now = !requiresWirePower() || DeviceWirePower.consume(this, power);
        if (now != powered) {
            // The field is updated before powerChanged runs, so powered() already reports the new
            // state inside that hook.
            powered = now;
            powerChanged(now);
            setChanged();
            // Flag 3 notifies neighbours and sends the new state to clients. An unchanged state
            // sends nothing.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
        return powered;
    }

    /** Takes the power state from a saved or synced tag. */
    protected void readPower(CompoundTag tag) {
        // A tag without "WirePowered" reads as unpowered.
        powered = tag.getBoolean("WirePowered");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("WirePowered", powered);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readPower(tag);
    }
}
