/*
 * Server-side state for a flight brake that acts as a wired autopilot pilot. It holds a requested
 * signal, a manual-override flag, and autopilot telemetry (status, engine count, key string), and
 * syncs them to clients. While loaded on the server, each instance sits in the static LOADED set
 * so that other code can reach it. request sets the signal, and autopilot() reports whether the
 * autopilot should run. autopilotTelemetry takes the reported values, normalises the status, and
 * flushes changes to clients only on game ticks divisible by five.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.AutopilotPower;
import com.obrolio.stellarascent.physics.AutopilotWire;
import com.obrolio.stellarascent.physics.WiredPilot;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class FlightBrakeBlockEntity extends SmartBlockEntity implements WiredPilot {
    /**
     * Concurrent set of server-side instances that are currently loaded. onLoad and clearRemoved
     * add to it, and remove takes the instance out.
     */
    public static final Set<FlightBrakeBlockEntity> LOADED = ConcurrentHashMap.newKeySet();
    public final AutopilotPower power = new AutopilotPower();

    /**
     * The requested signal strength; zero means there is no request.
     */
    private int signal;
    private int engines;
    /**
     * Records a telemetry change that has not been sent yet because it did not land on a five-tick
     * boundary.
     */
    private boolean pendingPilotUpdate;
    private boolean manualOverride;
    private String status = "OFF";
    private String keys = "";

    public FlightBrakeBlockEntity(BlockPos position, BlockState state) {
        super(ModBlocks.FLIGHT_BRAKE_ENTITY.get(), position, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public AutopilotPower power() {
        return power;
    }

    /**
     * Returns the power buffer only when the neighbour on this side is loaded and is an
     * AutopilotWire whose support is this block; otherwise returns null. The chunk check comes
     * first so that looking up the block entity cannot reach into an unloaded chunk.
     */
    public IEnergyStorage powerInput(Direction side) {
        if (side == null || level == null) return null;
        BlockPos neighbor = worldPosition.relative(side);
        return !level.hasChunkAt(neighbor)
            || !(level.getBlockEntity(neighbor) instanceof AutopilotWire wire)
            || !wire.stellar$support().equals(worldPosition) ? null : power;
    }

    public void request(int requestedSignal) {
        signal = requestedSignal;
        // Dropping the request to zero clears the override, so the next non-zero request starts
        // out under autopilot.
        if (requestedSignal == 0) manualOverride = false;
    }

    public int signal() {
        return signal;
    }

    public String status() {
        return status;
    }

    public String keys() {
        return keys;
    }

    public int engines() {
        return engines;
    }

    @Override
    public boolean autopilot() {
        return signal > 0 && !manualOverride;
    }

    @Override
    public void autopilot(boolean active) {
        // The override can only be set while a signal is present. autopilot(true) always clears
        // it, and with signal 0 it stays false.
        manualOverride = !active && signal > 0;
    }

    @Override
    public void autopilotTelemetry(String newStatus, int autopilotEngines, String newKeys) {
        // While the autopilot is inactive, report the manual override or OFF instead.
        if (!autopilot() && !newStatus.equals("MANUAL"))
            newStatus = manualOverride ? "MANUAL" : "OFF";
        // Change detection compares the normalised status, so repeated inactive reports do not
        // mark a change.
        boolean changed = !status.equals(newStatus)
            || engines != autopilotEngines
            || !keys.equals(newKeys);
        status = newStatus;
        engines = autopilotEngines;
        keys = newKeys;
        pendingPilotUpdate |= changed;
        // A change seen at tick 7 stays pending and is sent by the first later call that lands on
        // a multiple of 5, such as tick 10.
        if (pendingPilotUpdate && level != null && level.getGameTime() % 5L == 0L) {
            sendData();
            pendingPilotUpdate = false;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server instances join LOADED; client copies are never tracked.
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override
    public void remove() {
        LOADED.remove(this);
        super.remove();
    }

    @Override
    public void clearRemoved() {
        // A block entity that was removed and then restored is put back into LOADED.
        super.clearRemoved();
        if (level != null && !level.isClientSide) LOADED.add(this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The telemetry and the signal go only into client packets, not into disk saves, so after
        // a reload they restart from OFF, 0 and empty.
        if (clientPacket) {
            tag.putString("PilotStatus", status);
            tag.putString("PilotKeys", keys);
            tag.putInt("EngineCount", engines);
            tag.putInt("Signal", signal);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // PonderLevel scenes also read these fields, so they show the saved values.
        if (clientPacket || level instanceof PonderLevel) {
            // Status falls back to OFF when the tag is missing; the other fields fall back to
            // getString's "" and getInt's 0.
            status = tag.contains("PilotStatus") ? tag.getString("PilotStatus") : "OFF";
            keys = tag.getString("PilotKeys");
            engines = tag.getInt("EngineCount");
            signal = tag.getInt("Signal");
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putString("PilotStatus", status);
        tag.putString("PilotKeys", keys);
        tag.putInt("EngineCount", engines);
        tag.putInt("Signal", signal);
        return tag;
    }
}
