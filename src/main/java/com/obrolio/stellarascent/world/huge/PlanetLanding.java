/*
 * Keeps one static sample per player UUID, recording height along the face normal (negated on an
 * inverted patch), descent speed per tick and apex. A sample counts only when it is on the same
 * planet and face, is at most 4 ticks newer and jumped less than 128; otherwise tracking restarts.
 * For example, height 20 then 17 one tick later gives speed 3, and touching ground while airborne
 * and descending applies fall damage once the impact distance passes 3.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.LandingImpact;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.joml.Vector3d;

/** Tracks player height above a planet face and applies fall damage on landing. */
public final class PlanetLanding {
    private record State(int planet, CubeSurface.Face face, double height, int tick,
                         double speed, double apex, boolean airborne) {}

    private static final Map<UUID, State> states = new HashMap<>();

    public static void reset(ServerPlayer player) { states.remove(player.getUUID()); }

    /** Distance fallen from the recorded apex while the player is still airborne and descending. */
    public static float combatFallDistance(ServerPlayer player) {
        State state = states.get(player.getUUID());
        // Returns 0 unless the last sample is airborne, descending and at most 4 ticks old.
        if (state == null || !state.airborne || state.speed <= 0.0
                || player.onGround() || player.tickCount < state.tick
                || player.tickCount - state.tick > 4) {
            return 0.0F;
        }
        return (float) Math.max(0.0, state.apex - state.height);
    }

    public static void tick(ServerPlayer player, int planet, HugeSurfaceFrame frame, Vector3d point) {
        // Any exempt state clears the sample, so no fall carries over.
        if (player.isCreative() || player.isSpectator() || player.isPassenger() || player.isSleeping()
                || player.isFallFlying() || player.isInWaterOrBubble() || player.onClimbable()
                || !player.isAlive()) {
            reset(player); return;
        }
        CubeSurface.Point at = frame.patch().surface().fromBody(point);
        double height = at.height() * (frame.patch().inverted() ? -1 : 1);
        State old = states.get(player.getUUID());
        double speed = 0.0, apex = height;

        if (old != null && old.planet == planet && old.face == at.face()
                && player.tickCount > old.tick && player.tickCount - old.tick <= 4) {
            double fall = old.height - height;
            if (Math.abs(fall) < 128.0) {
                apex = Math.max(old.apex, height);
                speed = Math.max(0.0, fall / (player.tickCount - old.tick));
                if (player.onGround() && old.airborne && old.speed > 0.0) {
                    float distance = LandingImpact.distance(Math.max(old.speed, speed), apex - height);
                    if (distance > 3.0F) player.causeFallDamage(distance, 1.0F, player.damageSources().fall());
                    speed = 0.0;
                }
            }
        }
        states.put(player.getUUID(), new State(planet, at.face(), height, player.tickCount,
                speed, player.onGround() ? height : apex, !player.onGround()));
    }

    public static void clear() { states.clear(); }

    private PlanetLanding() {}
}
