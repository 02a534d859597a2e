/*
 * Records which ship holds a player's bed in the player's persistent data and later respawns the
 * player onto that ship. remember clears the previous record first, then writes a new one only
 * when the huge world format is on and the bed lies inside an unprotected server ship in the
 * player's current dimension. respawn reads that record back, and invalidate drops it.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.universe.UniverseTravel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class ShipBeds {
    private static final String TAG = "ShipSpawn";

    public static void remember(ServerPlayer p, ResourceKey<Level> dimension, BlockPos bed) {
        CompoundTag travel = p.getPersistentData().getCompound("StellarAscentUniverseTravel");
        // Cleared up front, so every early return below leaves no stale ship spawn.
        travel.remove(TAG);
        if (bed == null || !HugeWorldFormat.enabled(p.serverLevel()) || !dimension.equals(p.level().dimension())) {
            return;
        }
        SubLevel sub = Sable.HELPER.getContaining(p.level(), bed);
        if (!(sub instanceof ServerSubLevel ship) || CelestialProtection.protectedBody(ship)) {
            return;
        }
        CompoundTag n = new CompoundTag();
        n.putUUID("Ship", ship.getUniqueId());
        n.putString("Dimension", dimension.location().toString());
        n.put("Bed", NbtUtils.writeBlockPos(bed));
        n.putFloat("Angle", p.getRespawnAngle());
        travel.put(TAG, n);                              // re-put: getCompound returns a fresh tag when absent
        p.getPersistentData().put("StellarAscentUniverseTravel", travel);
        // Also stores the ship's navigation frame in the ship's own user data, when both the frame
        // and that data exist.
        HugeSurfaceFrame frame = HugeWorldRuntime.navigationFrame(ship);
        if (frame != null && ship.getUserDataTag() != null) {
            ship.getUserDataTag().put("StellarShipFrame", frame.save());
        }
    }

    public static boolean respawn(ServerPlayer p) {
        CompoundTag t = p.getPersistentData().getCompound("StellarAscentUniverseTravel").getCompound(TAG);
        // Only respawns onto a ship that was recorded for the dimension the player is in now.
        if (!t.hasUUID("Ship") || !t.getString("Dimension").equals(p.level().dimension().location().toString())) {
            return false;
        }
        BlockPos bed = NbtUtils.readBlockPos(t, "Bed").orElse(null);
        if (bed == null) return false;
        // These calls run only after the record proves complete, so a false return leaves the
        // player untouched by this method.
        UniverseTravel.prepareRespawn(p);
        HugeWorldRuntime.leave(p);
        ShipPassengers.bed(p, t.getUUID("Ship"), bed, t.getFloat("Angle"));
        return true;
    }

    /** Forgets the remembered ship bed and resets the respawn point to the overworld default. */
    public static void invalidate(ServerPlayer p) {
        p.getPersistentData().getCompound("StellarAscentUniverseTravel").remove(TAG);
        p.setRespawnPosition(Level.OVERWORLD, null, 0f, false, false);
    }

    private ShipBeds() {
    }
}
