/*
 * Decides whether an item entity should float weightless on the client: only items in a universe
 * dimension qualify. Inside the local huge world, an item is weightless when its altitude rules
 * out surface movement. Anywhere else it is weightless whenever the universe is in transit.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.physics.CabinEnvironment;

import dev.ryanhcode.sable.Sable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

public final class ClientItemMotion {
    public static boolean weightless(Entity entity) {
        if (!(entity instanceof ItemEntity) || !ClientSpaceState.universeDimension()) return false;
        var body = Sable.HELPER.getContaining(entity);
        // An item on a Sable body is taken to world coordinates through that body's logical pose
        // before its altitude is checked.
        var point = body == null ? entity.position() : body.logicalPose().transformPosition(entity.position());
        return ClientHugeWorld.local()
            ? !CabinEnvironment.surfaceMovement(ClientHugeWorld.altitude(point, 1.0F), false)
            : ClientUniverse.transit();
    }

    private ClientItemMotion() {}
}
