/*
 * Tracks, for each ship, a force sample from `CabinForceSample` and an estimate of the ship's
 * angular acceleration, kept in a concurrent map keyed by ship UUID. `step` runs for each physics
 * interval, and `sample` and `angularAcceleration` then read the latest results. `rebase` must be
 * called when the ship's frame is rotated or shifted, so the stored vectors stay consistent.
 * `clear`, `retain` and `reset` drop stale entries. Each `State` is synchronized, so stepping and
 * reading can happen on different threads.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinForceSample;
import com.obrolio.stellarascent.world.ArtificialGravityManipulatorBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ShipCabinForces {
    private static final class State {
        final CabinForceSample interval = new CabinForceSample();
        Vector3d completed;
        Vector3d previousAngular;
        double previousSeconds;
        Vector3d alpha = new Vector3d();

        /**
         * Angular acceleration is the change in angular velocity divided by the previous
         * interval's length. It is zero on the first step or after a rebase, and zero again if the
         * interval is under 1e-9 s or the result is not finite.
         */
        synchronized void step(Vector3dc velocity, Vector3dc gravity, Vector3dc angular, double seconds) {
            alpha = previousAngular == null || previousSeconds <= 1.0E-9 ? new Vector3d() :
                    new Vector3d(angular).sub(previousAngular).div(previousSeconds);
            if (!alpha.isFinite()) alpha.zero();
            previousAngular = new Vector3d(angular);
            previousSeconds = seconds;
            // The sample is taken before the interval advances, so `completed` holds the result
            // for the interval that ended at this velocity.
            completed = interval.sample(velocity);
            interval.step(velocity, gravity, seconds);
        }

        synchronized Vector3d angular() { return new Vector3d(alpha); }

        synchronized Vector3d read() { return completed == null ? null : new Vector3d(completed); }

        /**
         * Rotates the stored result into the new frame and drops the angular history, since an
         * angular velocity from the old frame would give a false acceleration on the next step.
         */
        synchronized void rebase(Quaterniondc q, Vector3dc shift) {
            interval.rebase(q, shift);
            if (completed != null) q.transform(completed);
            previousAngular = null;
            alpha.zero();
        }
    }

    private static final Map<UUID, State> samples = new ConcurrentHashMap<>();

    public static void step(ServerSubLevel ship, Vector3dc velocity, Vector3dc gravity, double seconds) {
        // Nothing is sampled while huge-ship physics is inactive in the ship's level, and a ship
        // whose artificial gravity is disabled loses its state.
        if (!HugeShipPhysics.active(ship.getLevel())) return;
        if (ArtificialGravityManipulatorBlockEntity.disabled(ship)) {
            samples.remove(ship.getUniqueId());
            return;
        }
        samples.computeIfAbsent(ship.getUniqueId(), unused -> new State()).step(
                velocity, gravity, RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d()), seconds);
    }

    public static Vector3d sample(ServerSubLevel ship, Vector3dc velocity) {
        var s = samples.get(ship.getUniqueId());
        // The result is null until a ship has completed at least one step; callers receive a copy.
        return s == null ? null : s.read();
    }

    public static void rebase(ServerSubLevel ship, Quaterniondc q, Vector3dc shift) {
        var s = samples.get(ship.getUniqueId());
        if (s != null) s.rebase(q, shift);
    }

    public static Vector3d angularAcceleration(ServerSubLevel ship) {
        var s = samples.get(ship.getUniqueId());
        // Ships with no state report zero angular acceleration.
        return s == null ? new Vector3d() : s.angular();
    }

    public static void clear(ServerSubLevel ship) { samples.remove(ship.getUniqueId()); }

    /**
     * Drops state for every ship whose UUID is not in `live`.
     */
    public static void retain(Set<UUID> live) { samples.keySet().retainAll(live); }

    public static void reset() { samples.clear(); }

    private ShipCabinForces() {}
}
