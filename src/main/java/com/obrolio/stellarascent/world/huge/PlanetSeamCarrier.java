/*
 * Picks the sub-level an entity should be tracked against while it crosses a planet seam, and
 * retain applies that choice. On the client, a player in a seam-flight corridor maps to the
 * client's huge-world body. On the server, a player who is not spacewalking or aboard a ship maps
 * to the habitat scene's body when seam gravity at their surface height is below 1.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.SeamFlight;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3d;

public final class PlanetSeamCarrier {
    public static SubLevel body(Entity entity) {
        // Passengers and spectators are never carried.
        if (entity.isPassenger() || entity.isSpectator()) return null;
        if (entity.level().isClientSide) {
            return entity instanceof Player p && SeamFlight.corridor(p) ? ClientHugeWorld.body() : null;
        }
        if (!(entity instanceof ServerPlayer p) || HugeSpacewalk.active(p) || HugeShipPhysics.occupied(p) != null) return null;
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        if (h == null || h.scene() == null) return null;
        Vector3d point = h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()));
        // The player's position goes scene → body → surface coordinates; a seam gravity below 1.0
        // at that height selects the scene body.
        return InteriorLayers.seamGravity(h.frame().patch().surface().fromBody(point).height()) < 1.0D ? h.scene().body() : null;
    }

    public static void retain(Entity entity) {
        SubLevel body = body(entity);
        // A removed sub-level is not set as the tracking target.
        if (body != null && !body.isRemoved()) {
            ((EntityMovementExtension) entity).sable$setTrackingSubLevel(body);
        }
    }

    private PlanetSeamCarrier() {
    }
}
