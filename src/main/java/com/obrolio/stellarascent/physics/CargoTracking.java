package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/** Decides whether a ship-bound item stays tracked for a player. */
public final class CargoTracking {
    /**
     * Only a live item tagged with the UUID of the player's current ship is kept, and only while it is
     * within 256 blocks of the player's ship-local position.
     */
    public static boolean keep(ItemEntity item, ServerPlayer player) {
        // Gone items, disconnected players and different levels are never kept.
        if (item.isRemoved() || player.hasDisconnected() || item.level() != player.level()) return false;
        var data = item.getPersistentData();
        if (!data.hasUUID("StellarItemFrameBody")) return false;
        ServerSubLevel owner = HugeShipPhysics.occupied(player);
        // Falls back to the nearby spacewalk ship when the player occupies none.
        if (owner == null) owner = HugeSpacewalk.nearbyShip(player);
        if (owner == null || owner.isRemoved() || !owner.getUniqueId().equals(data.getUUID("StellarItemFrameBody")))
            return false;
        Vec3 local = HugeSpacewalk.passengerPoint(player, owner);
        // Without a passenger point, the world position is mapped through the logical pose.
        if (local == null) local = owner.logicalPose().transformPositionInverse(player.position());
        // Squared compare: 65536 is 256 blocks.
        return SpaceItemMotion.point(item, owner).distanceToSqr(local) < 256 * 256;
    }

    private CargoTracking() {
    }
}
