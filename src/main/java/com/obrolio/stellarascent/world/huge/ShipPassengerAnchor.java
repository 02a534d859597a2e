/*
 * Holds where a player stood relative to a ship: the ship id, the dimension name, a ship-local
 * position, a relative velocity, an optional seat block and a down direction. The record reads and
 * writes this in NBT. The compact constructor rejects bad values, so load either returns a valid
 * anchor or throws IllegalArgumentException.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.SpacewalkMomentum;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.phys.Vec3;

/** Saved position and motion of a player relative to a ship. */
public record ShipPassengerAnchor(
        UUID ship, String dimension, Vec3 local, Vec3 relative, BlockPos seat, Direction down) {
    public ShipPassengerAnchor {
        // seat is the only field allowed to be null. Both vectors must be finite by
        // SpacewalkMomentum.finite, and the relative velocity may be at most 10,000 long.
        if (ship == null || dimension == null || dimension.isBlank()
                || !SpacewalkMomentum.finite(local) || !SpacewalkMomentum.finite(relative)
                || relative.length() > 10_000.0 || down == null) {
            throw new IllegalArgumentException("Invalid ship passenger anchor");
        }
    }

    public CompoundTag save() {
        CompoundTag n = new CompoundTag();
        // load accepts only version 1.
        n.putInt("Version", 1);
        n.putUUID("Ship", ship);
        n.putString("Dimension", dimension);
        put(n, "Local", local);
        put(n, "Relative", relative);
        // down is stored as its enum ordinal, and load bounds-checks it against
        // Direction.values().
        n.putInt("Down", down.ordinal());
        // The Seat key is left out when there is no seat, and load maps its absence back to null.
        if (seat != null) n.put("Seat", NbtUtils.writeBlockPos(seat));
        return n;
    }

    public static ShipPassengerAnchor load(CompoundTag n) {
        // getInt returns 0 for a missing key. So a missing Version is rejected, but a missing Down
        // passes and becomes the first Direction. A missing Dimension reads as an empty string,
        // which the constructor rejects as blank.
        if (n.getInt("Version") != 1 || !n.hasUUID("Ship")
                || n.getInt("Down") < 0 || n.getInt("Down") >= Direction.values().length) {
            throw new IllegalArgumentException("Invalid ship passenger save");
        }
        return new ShipPassengerAnchor(n.getUUID("Ship"), n.getString("Dimension"),
                get(n, "Local"), get(n, "Relative"),
                NbtUtils.readBlockPos(n, "Seat").orElse(null), Direction.values()[n.getInt("Down")]);
    }

    private static void put(CompoundTag n, String key, Vec3 v) {
        // Each vector is split into three doubles whose keys end in X, Y and Z, for example
        // LocalX.
        n.putDouble(key + "X", v.x);
        n.putDouble(key + "Y", v.y);
        n.putDouble(key + "Z", v.z);
    }

    private static Vec3 get(CompoundTag n, String key) {
        return new Vec3(n.getDouble(key + "X"), n.getDouble(key + "Y"), n.getDouble(key + "Z"));
    }
}
