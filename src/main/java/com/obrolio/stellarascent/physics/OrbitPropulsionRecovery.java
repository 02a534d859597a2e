/*
 * Tracks whether the orbit autopilot should rotate toward its stronger thrust axis because the
 * current orientation cannot deliver the request. step sets recovering when the request nears the
 * thrust available along its direction while the getaway axis offers much more. It clears
 * recovering after a run of consecutive calm calls. command produces the turning torque and, until
 * attitude settles, allows translation only along a getaway axis already close to the request.
 * capacity underlies both and sums each engine's best positive projection onto a direction.
 */
package com.obrolio.stellarascent.physics;

import java.util.Arrays;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Tracks whether the orbit autopilot must turn toward stronger thrusters to meet its request. */
public final class OrbitPropulsionRecovery {
    /**
     * Only step sets or clears this flag; command does not read it.
     */
    private boolean recovering;
    /**
     * Counts consecutive calm calls and is reset whenever the request rises again.
     */
    private int safeTicks;

    public boolean active() { return recovering; }

    /** Weaker of the two capacities along the given axis, at least 0.01 and at most the given peak. */
    public static double radialAuthority(List<ThrusterAllocator.Actuator> actuators, int engines,
                                         Vector3dc right, double orbitAcceleration) {
        // For example, capacities of 3 and 0 on the two sides give max(0.01, 0) = 0.01, which is
        // then capped by orbitAcceleration.
        return Math.min(orbitAcceleration, Math.max(0.01, Math.min(
            capacity(actuators, engines, right), capacity(actuators, engines, new Vector3d(right).negate()))));
    }

    /** Turns toward the request first; until settled, thrust is only used along a main axis already close to it. */
    public AutopilotOrbit.Demand command(List<ThrusterAllocator.Actuator> actuators,
                                         int engines, Vector3dc getaway,
                                         Vector3dc desiredTravel, Vector3dc angular) {
        Vector3d desired = new Vector3d(desiredTravel);
        // A near-zero travel request falls back to the getaway direction, so the torque target
        // stays defined.
        Vector3d desiredThrust = desired.lengthSquared() > 1.0e-10
            ? new Vector3d(desired).normalize() : new Vector3d(getaway);
        Vector3d torque = AttitudeGuidance.orbitRecovery(
            actuators, engines, getaway, desiredThrust, angular);
        boolean aligned = AttitudeGuidance.settled(getaway, desiredThrust, angular);
        // 0.94 is about a 20-degree cone. Inside it, thrust runs along getaway at min(getaway
        // capacity, requested magnitude); outside it, translation is zeroed while turning.
        if (!aligned) desired = getaway.dot(desiredThrust) > 0.94
            ? new Vector3d(getaway).mul(Math.min(capacity(actuators, engines, getaway), desiredTravel.length()))
            : new Vector3d();
        return new AutopilotOrbit.Demand(desired, torque,
            aligned ? "ORBIT RECOVERING" : "ORBIT TURNING");
    }

    /** @return true while recovering */
    public boolean step(List<ThrusterAllocator.Actuator> actuators, int engines,
                        Vector3dc getaway, Vector3dc guidedRequest, Quaterniondc attitude) {
        double need = guidedRequest.length();
        if (need < 1.0e-8) {
            // A zero request counts as a calm call, so recovery ends on the eighth such call in a
            // row.
            if (recovering && ++safeTicks >= 8) recovering = false;
            return recovering;
        }

        Vector3d desired = new Vector3d(guidedRequest).div(need);
        double achievable = capacity(actuators, engines, desired);
        double escapeCapacity = capacity(actuators, engines, getaway);
        // Rotating the request by the inverse of attitude gives the direction whose capacity
        // decides when recovery can end.
        Vector3d documented = new Quaterniond(attitude).conjugate().transform(new Vector3d(desired));
        double lockedFallback = capacity(actuators, engines, documented);

        // Start when the request exceeds the current axis' thrust but the main axis is much stronger.
        if (!recovering && need > achievable * 0.95 && escapeCapacity > achievable * 1.4) {
            recovering = true;
            safeTicks = 0;
        }
        if (recovering) {
            // The request must stay under 80% of that capacity for 8 consecutive calls; any call
            // above it restarts the count.
            if (need < lockedFallback * 0.80) {
                if (++safeTicks >= 8) recovering = false;
            } else {
                safeTicks = 0;
            }
        }
        return recovering;
    }

    /** Ends recovery sooner while the body is coasting on the locked orbit. */
    public boolean step(List<ThrusterAllocator.Actuator> actuators, int engines,
                        Vector3dc getaway, Vector3dc guidedRequest, Quaterniondc attitude,
                        AutopilotOrbit.Lock lock, Vector3dc centreOffsetScene,
                        Vector3dc velocityScene, Quaterniondc cosmicToScene) {
        double need = guidedRequest.length();
        Vector3d documented = new Quaterniond(attitude).conjugate()
            .transform(new Vector3d(guidedRequest));
        // div(need) normalises the rotated request in place before its capacity is measured.
        double lockedNeed = need > 1.0e-9 ? capacity(actuators, engines, documented.div(need)) : 0.0;
        // Tolerance is 0.0002 of the lock radius clamped to 2..16. A radius of 50000 gives 10, and
        // a null lock gives 0.
        double tolerance = lock == null ? 0.0 : Math.max(2.0, Math.min(16.0, lock.radius() * 0.0002));
        // Coasting also needs a small request: below 95% of locked capacity, or below
        // tolerance/400 (0.025 when tolerance is 10).
        boolean coastSafe = lock != null && need <= Math.max(lockedNeed * 0.95, tolerance / 400.0)
            && coastingOrbit(lock, centreOffsetScene, velocityScene, cosmicToScene, tolerance);
        if (coastSafe) {
            // On the locked orbit, 6 calm calls end recovery instead of 8.
            if (recovering && ++safeTicks >= 6) recovering = false;
            return recovering;
        }
        // When not coasting, the plain recovery logic decides.
        return step(actuators, engines, getaway, guidedRequest, attitude);
    }

    private static boolean coastingOrbit(AutopilotOrbit.Lock lock, Vector3dc centreOffsetScene,
                                         Vector3dc velocityScene,
                                         Quaterniondc cosmicToScene, double tolerance) {
        double range = centreOffsetScene.length();
        // A range of 1 or less, or one that is not finite, is rejected before it is used as a
        // divisor.
        if (range <= 1.0 || !Double.isFinite(range)) return false;
        Vector3d up = new Vector3d(centreOffsetScene).div(-range);
        Vector3d normal = cosmicToScene.transform(new Vector3d(lock.normalCosmic()));
        double radialSpeed = up.dot(velocityScene);
        double planeSpeed = normal.dot(velocityScene);
        Vector3d alongSpeed = new Vector3d(velocityScene)
            .fma(-radialSpeed, up).fma(-planeSpeed, normal);
        // Requires the radius error, the radius error extrapolated by 20 times the radial speed,
        // and the out-of-plane offset plus 20 times the plane speed each to be within tolerance.
        // The tangential speed must match the lock speed within the larger of 0.1 and 0.1%.
        return Math.abs(range - lock.radius()) <= tolerance
            && Math.abs(range - lock.radius() + radialSpeed * 20.0) <= tolerance
            && Math.abs(normal.dot(up) * range) + Math.abs(planeSpeed) * 20.0 <= tolerance
            && Math.abs(alongSpeed.length() - lock.speed()) <= Math.max(0.1, lock.speed() * 0.001);
    }

    private static double capacity(List<ThrusterAllocator.Actuator> actuators,
                                   int engines, Vector3dc desired) {
        // Engine indices from the actuators must lie in 0..engines-1.
        double[] byEngine = new double[engines];
        for (ThrusterAllocator.Actuator sample : actuators) {
            // Within one engine only its best sample counts and negative projections count as 0.
            // The per-engine bests are then summed, so several samples on one engine do not add
            // up.
            byEngine[sample.engine()] = Math.max(byEngine[sample.engine()],
                Math.max(0.0, sample.linear().dot(desired)));
        }
        return Arrays.stream(byEngine).sum();
    }
}
