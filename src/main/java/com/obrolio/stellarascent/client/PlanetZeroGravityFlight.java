/*
 * Moves the local player by thrust when planet gravity is effectively zero, taking the place of
 * normal travel. travel() returns true when it has handled the tick. A player parked in transit
 * only sends thrust and stops the carrier. Otherwise, when active() holds, strafe and jump/down
 * input become thrust. Motion then comes from orbital fall, creative flight or the accumulated
 * velocity, is constrained, and is applied. resumeGravity() turns normal gravity back on once
 * gravity strength returns.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.FreeAttitude;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Zero-gravity free-flight movement for the local player on planets. */
public final class PlanetZeroGravityFlight {
    /**
     * Thrust is scaled by this factor each tick.
     */
    private static final double ACCELERATION = 0.02;

    /**
     * Every listed condition must hold. The player must be local, the universe active and not in
     * transit, the terrain ready, and the player neither riding nor sleeping. A seam corridor is
     * allowed only with creative flight, and a spacewalk excludes the player. Gravity must be at
     * most 1e-6 unless creative flight is on. A creative player with flight enabled is excluded.
     */
    public static boolean active(Player player) {
        if (CreativeFlightControl.vanillaPlanet(player)) return false;

        Minecraft mc = Minecraft.getInstance();
        return player == mc.player
                && ClientUniverse.active()
                && !ClientUniverse.transit()
                && ClientSpaceState.terrainReady()
                && !player.isPassenger()
                && !player.isSleeping()
                && (!SeamFlight.corridor(player) || CreativeFlightControl.active(player))
                && !ClientSpacewalk.active(player)
                && (CreativeFlightControl.active(player)
                        || GravityChangerAPI.getGravityStrength(player) <= 1.0e-6)
                && (!player.isCreative() || !ClientSpaceState.flight().enabled());
    }

    public static boolean travel(Player player, Vec3 input) {
        if (TransitPlayerView.parked(player)) {
            Minecraft mc = Minecraft.getInstance();
            // Lift is +1 for jump and -1 for down, so pressing both gives 0. It is always 0 while
            // any screen is open.
            double lift = mc.screen == null ? (mc.options.keyJump.isDown() ? 1 : 0)
                    - (SpaceEquipmentClient.DOWN.isDown() ? 1 : 0) : 0.0;
            Vector3d local = FreeAttitude.movement(input.x, lift, input.z);
            Vector3d world = SpaceEquipmentClient.bodyPose(player).transform(local);
            // Thrust is skipped while piloting or under custom creative control. The carrier is
            // stopped either way, and returning true skips vanilla travel.
            if (!ClientPilot.active() && !CreativeFlightControl.custom(player)) {
                SpaceEquipmentClient.thrust(player, new Vec3(world.x, world.y, world.z));
            }
            TransitPlayerView.stopCarrier(player);
            return true;
        }
        if (!active(player)) return false;

        Minecraft mc = Minecraft.getInstance();
        double lift = mc.screen == null
                ? (mc.options.keyJump.isDown() ? 1 : 0)
                        - (SpaceEquipmentClient.DOWN.isDown() ? 1 : 0)
                : 0.0;
        Vector3d local = FreeAttitude.movement(input.x, lift, input.z);
        // Without the free-flight camera, an identity rotation keeps the input in world axes.
        Quaterniond orientation = FreeFlightCamera.active(player)
                ? SpaceEquipmentClient.bodyPose(player) : new Quaterniond();
        Vector3d world = orientation.transform(new Vector3d(local.x, local.y, local.z));
        Vec3 acceleration = SpaceEquipmentClient.thrust(
                player, new Vec3(world.x, world.y, world.z)).scale(ACCELERATION);
        Vec3 motion;
        if (OrbitalFall.active(player)) {
            motion = OrbitalFall.step(player, acceleration);
        } else if (CreativeFlightControl.active(player)) {
            // Creative flight supplies the whole motion vector.
            motion = CreativeFlightControl.motion.scale(0.05);
        } else {
            motion = player.getDeltaMovement().add(acceleration);
        }
        // Motion is scaled by 20 for constrain and by 0.05 afterwards. For example, 0.1 per tick
        // becomes 2.0, is constrained, and returns to 0.1 if unchanged.
        motion = SpaceEquipmentClient.constrain(player, motion.scale(20.0)).scale(0.05);
        // Zeroing the inherited velocity and clearing the tracked sub-level lets the computed
        // motion alone move the player.
        if (CreativeFlightControl.active(player) || OrbitalFall.active(player)) {
            ((LivingEntityMovementExtension) player).sable$getInheritedVelocity().zero();
            ((EntityMovementExtension) player).sable$setTrackingSubLevel(null);
        }
        // Planet-relative creative flight converts world motion into the player's gravity frame.
        Vec3 beforeMove = player.position();
        Vec3 travelMotion = CreativeFlightControl.active(player)
                && CreativeFlightControl.planetRelative()
                ? RotationUtil.vecWorldToPlayer(motion, GravityChangerAPI.getGravityDirection(player))
                : motion;
        player.setDeltaMovement(travelMotion);
        player.move(MoverType.SELF, travelMotion);
        // OrbitalFall receives both the intended motion and the displacement actually achieved
        // after collisions.
        OrbitalFall.moved(player, motion, player.position().subtract(beforeMove));
        // Resetting fall distance each handled tick stops vanilla fall damage from accumulating in
        // free flight.
        player.fallDistance = 0.0f;
        return true;
    }

    /** Clears no-gravity once planet gravity applies to the local player again. */
    public static void resumeGravity(Player player) {
        // The method returns unless this is the local player in a huge world with terrain ready,
        // not riding, with gravity above the threshold, and not in creative flight.
        if (player != Minecraft.getInstance().player
                || !ClientHugeWorld.local()
                || !ClientSpaceState.terrainReady()
                || player.isPassenger()
                || GravityChangerAPI.getGravityStrength(player) <= 1.0e-6
                || (player.isCreative() && ClientSpaceState.flight().enabled())) return;
        player.setNoGravity(false);
    }

    private PlanetZeroGravityFlight() {}
}
