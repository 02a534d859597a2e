/*
 * Provides two static movement checks: active, which combines server-side huge-world state or
 * client-side view state into one surface-walking test, and nativeContact, which bounds how far a
 * position may move between two samples.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3dc;

/** Decides when a player moves by surface walking on a huge-world planet. */
public final class PlanetWalking {
    /**
     * Passengers, sleepers, spectators and non-players never walk. On the server all four
     * conditions must hold. On the client the player must be in the local huge world, neither
     * spacewalking nor using the free-flight camera, with cabin surface movement true at the
     * current altitude. A non-server player outside a client level gets false.
     */
    public static boolean active(Entity entity) {
        if (!(entity instanceof Player p) || p.isPassenger() || p.isSleeping() || p.isSpectator()) return false;
        if (p instanceof ServerPlayer server) {
            return HugeWorldRuntime.enabled(server)
                    && !HugeSpacewalk.active(server)
                    && !SpaceFlightGravity.enabledServer(server)
                    && HugeShipPhysics.surfaceMovement(p.level(), p.position(),
                            HugeWorldRuntime.frameId(server), false);
        }
        return p.level().isClientSide && ClientHugeWorld.local() && !ClientSpacewalk.active(p)
                && !FreeFlightCamera.active(p) && CabinEnvironment.surfaceMovement(
                        ClientHugeWorld.altitude(p.position(), 1.0F), false);
    }

    // Contact holds only when both positions are finite and at most 0.75 blocks apart.
    public static boolean nativeContact(Vector3dc before, Vector3dc after) {
        // Squared distances are compared: a 0.7-block step gives 0.49 ≤ 0.5625 and counts as
        // contact, while 0.8 blocks gives 0.64 and does not.
        return before.isFinite() && after.isFinite() && before.distanceSquared(after) <= 0.75 * 0.75;
    }

    private PlanetWalking() {}
}
