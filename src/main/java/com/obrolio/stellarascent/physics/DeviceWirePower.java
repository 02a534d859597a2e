/*
 * Ties a device's autopilot power to an autopilot wire block entity beside it whose support
 * position is the device itself. input hands out the power storage only through a side that has
 * such a wire. consume first debits power at the current game time. It then scans all six sides
 * for a supporting wire that has a connection whose wire lists that first wire back.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Exposes a device's autopilot power only through an autopilot wire attached to that device. */
public final class DeviceWirePower {
    public static IEnergyStorage input(BlockEntity device, AutopilotPower power, Direction side) {
        Level level = device.getLevel();
        // A null side gets no storage.
        if (level == null || side == null) {
            return null;
        }
        BlockPos at = device.getBlockPos().relative(side);
        // hasChunkAt is checked first, so a neighbour in an unloaded chunk reads as having no
        // wire.
        return level.hasChunkAt(at)
                && level.getBlockEntity(at) instanceof AutopilotWire wire
                && wire.stellar$support().equals(device.getBlockPos())
                ? power : null;
    }

    /**
     * Debits one unit of power, then reports whether an attached wire is linked to a peer wire that
     * links back to it.
     */
    public static boolean consume(BlockEntity device, AutopilotPower power) {
        Level level = device.getLevel();
        if (level == null) {
            return false;
        }
        // Power is debited before any wire check, so the unit is spent even when no mutual link is
        // found and the result is false.
        boolean supplied = power.consume(level.getGameTime());
        if (!supplied) {
            return false;
        }
        for (Direction side : Direction.values()) {
            BlockPos at = device.getBlockPos().relative(side);
            if (level.hasChunkAt(at)
                    && level.getBlockEntity(at) instanceof AutopilotWire wire
                    && wire.stellar$support().equals(device.getBlockPos())) {
                // The peer must list this wire's own position among its connections, so a one-way
                // link does not count. The first mutual link found returns true.
                for (BlockPos other : wire.stellar$connections()) {
                    if (level.hasChunkAt(other)
                            && level.getBlockEntity(other) instanceof AutopilotWire peer
                            && peer.stellar$connections().contains(at)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private DeviceWirePower() {}
}
