/*
 * Holds a ship on a circular path around a target. capture records the current radius, a speed and
 * the orbit normal in the cosmic frame, plus the ship's facing and normal in its own frame. demand
 * rebuilds the orbit frame in the scene, commands centripetal, radial, tangential and
 * plane-keeping acceleration minus gravity, and converts it into the body frame. Attitude error
 * comes from attitude, which compares the captured body frame with the current one, and goes to
 * AttitudeGuidance with an orbital-rate feedforward.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class AutopilotOrbit {
    public record Lock(double radius, double speed, Vector3d normalCosmic,
                       Vector3d facingLocal, Vector3d normalLocal) {
        /**
         * Copies the three vectors, so later changes to the caller's vectors do not reach the
         * lock.
         */
        public Lock {
            normalCosmic = new Vector3d(normalCosmic);
            facingLocal = new Vector3d(facingLocal);
            normalLocal = new Vector3d(normalLocal);
        }

        /**
         * Requires radius above 1, non-negative speed, unit vectors within 1e-3 and facing
         * perpendicular to the body normal.
         */
        public boolean valid() {
            return Double.isFinite(radius) && radius > 1.0
                    && Double.isFinite(speed) && speed >= 0.0
                    && normalCosmic.isFinite() && facingLocal.isFinite()
                    && normalLocal.isFinite()
                    && Math.abs(normalCosmic.length() - 1.0) < 1.0e-3
                    && Math.abs(facingLocal.length() - 1.0) < 1.0e-3
                    && Math.abs(normalLocal.length() - 1.0) < 1.0e-3
                    && Math.abs(facingLocal.dot(normalLocal)) < 1.0e-3;
        }
    }

    public record Demand(Vector3d acceleration, Vector3d angular, String phase) {}

    public static Lock capture(Vector3dc offset, Vector3dc relative,
                               Vector3dc gravity, Quaterniondc bodyToScene,
                               Quaterniondc sceneToCosmic, double retroThrust) {
        double radius = new Vector3d(offset).length();
        if (!Double.isFinite(radius) || radius <= 1.0) return null;
        // outward reverses the offset direction; side is velocity minus its radial part, so the
        // normal follows the current motion.
        Vector3d outward = new Vector3d(offset).normalize().negate();
        Vector3d side = new Vector3d(relative)
                .fma(-outward.dot(relative), outward);
        Vector3d normal = new Vector3d(outward).cross(side);
        // With no sideways motion the body's +Y in scene space, made perpendicular to outward, is
        // used; if that is also parallel, a world axis away from outward is crossed with it.
        if (normal.lengthSquared() < 1.0e-8) {
            normal = bodyToScene.transform(new Vector3d(0.0, 1.0, 0.0));
            normal.fma(-normal.dot(outward), outward);
            if (normal.lengthSquared() < 1.0e-8) {
                Vector3d seed = Math.abs(outward.y) < 0.9
                        ? new Vector3d(0.0, 1.0, 0.0)
                        : new Vector3d(1.0, 0.0, 0.0);
                normal = outward.cross(seed, new Vector3d());
            }
        }
        normal.normalize();
        // Circular speed √(g·r) from inward gravity, e.g. 9.8 at 1000 gives about 99; without
        // gravity the current sideways speed, else 40% of √(thrust·r) capped at 20.
        double gravityDrivenSpeed = Math.sqrt(Math.max(0.0,
                -outward.dot(gravity)) * radius);
        double measuredSpeed = gravityDrivenSpeed > 1.0e-6
                ? gravityDrivenSpeed : side.length() > 1.0e-3 ? side.length()
                : Math.min(20.0, Math.sqrt(Math.max(0.0, retroThrust)
                * radius) * 0.4);
        Quaterniond sceneToBody = new Quaterniond(bodyToScene).conjugate();
        // facingLocal is the offset direction in body space and is perpendicular to normalLocal,
        // so a captured lock passes valid.
        return new Lock(radius, measuredSpeed,
                sceneToCosmic.transform(new Vector3d(normal)),
                sceneToBody.transform(new Vector3d(outward).negate()),
                sceneToBody.transform(new Vector3d(normal)));
    }

    public static Demand demand(Lock lock, Vector3dc offset, Vector3dc relative,
                                Vector3dc gravity, Quaterniondc bodyToScene,
                                Quaterniondc cosmicToScene, Vector3dc shipSpin,
                                double retroThrust) {
        return demand(lock, offset, relative, gravity, bodyToScene, cosmicToScene,
                shipSpin, retroThrust, null, 0);
    }

    public static Demand demand(Lock lock, Vector3dc offset, Vector3dc relative,
                                Vector3dc gravity, Quaterniondc bodyToScene,
                                Quaterniondc cosmicToScene, Vector3dc shipSpin,
                                double retroThrust,
                                List<ThrusterAllocator.Actuator> actuators,
                                int controllableGroups) {
        double radius = new Vector3d(offset).length();
        // Null or invalid locks, non-finite inputs and radii at or below 1 give ORBIT WAITING with
        // no demand.
        if (lock == null || !lock.valid() || radius <= 1.0
                || !Double.isFinite(radius) || !new Vector3d(relative).isFinite()
                || !new Vector3d(gravity).isFinite())
            return new Demand(new Vector3d(), new Vector3d(), "ORBIT WAITING");
        Vector3d outward = new Vector3d(offset).div(-radius);
        Vector3d normal = cosmicToScene.transform(
                new Vector3d(lock.normalCosmic));
        // The tangent vanishes when the locked normal lies along outward; then only spin damping
        // at gain 1.5 is returned.
        Vector3d tangent = new Vector3d(normal).cross(outward);
        if (tangent.lengthSquared() < 1.0e-8)
            return new Demand(new Vector3d(), new Vector3d(shipSpin).mul(-1.5),
                    "ORBIT LIMITED");
        tangent.normalize();
        double radialError = radius - lock.radius;
        double radialSpeed = outward.dot(relative);
        double tangentialSpeed = tangent.dot(relative);
        // Dead bands on the radius and speed errors keep small noise from being chased.
        double radialDeadBand = Math.max(0.5, lock.radius * 1.0e-4);
        double controlledError = Math.abs(radialError) <= radialDeadBand
                ? 0.0 : radialError - Math.copySign(radialDeadBand, radialError);
        double tangentError = lock.speed - tangentialSpeed;
        if (Math.abs(tangentError) < Math.max(0.05, lock.speed * 1.0e-3))
            tangentError = 0.0;
        // Without actuators the full retroThrust counts as radial authority.
        double radialEffort = actuators == null ? retroThrust
                : OrbitPropulsionRecovery.radialAuthority(actuators,
                controllableGroups, lock.facingLocal, retroThrust);
        // Desired radial speed: proportional near the locked radius, limited by a
        // braking profile from the radial authority farther out.
        double desiredRadialSpeed = -Math.signum(controlledError)
                * Math.min(Math.abs(controlledError) * 0.12,
                Math.sqrt(2.0 * Math.max(0.01, radialEffort)
                        * Math.abs(controlledError)) * 0.55);
        // Desired radial speed is the smaller of 0.12·error and 0.55·√(2·effort·error): with
        // effort 10, error 100 gives 12 and error 10000 gives about 246.
        double correction = (desiredRadialSpeed - radialSpeed) * 0.8;
        // Terms: −v²/r along outward for the centripetal need, the radial correction, 0.35 of the
        // tangential speed error, a pull back to the plane from the out-of-plane offset at gain
        // 0.02 with normal speed damped at 0.4, then gravity removed.
        Vector3d localAcceleration = new Vector3d(outward)
                .mul(-tangentialSpeed * tangentialSpeed / radius + correction)
                .fma(tangentError * 0.35, tangent)
                .fma(-normal.dot(outward) * radius * 0.02
                                - normal.dot(relative) * 0.4, normal)
                .sub(gravity);
        Quaterniond sceneToBody = new Quaterniond(bodyToScene).conjugate();
        // Use the quaternion sign with the shorter rotation.
        Quaterniond error = attitude(lock, offset, bodyToScene, cosmicToScene);
        // A negative w is flipped so the angle from 2·atan2 stays within π.
        if (error.w < 0.0) error.set(-error.x, -error.y, -error.z, -error.w);
        Vector3d attitudeError = new Vector3d(error.x, error.y, error.z);
        double currentSpin = attitudeError.length();
        double currentAngle = 2.0 * Math.atan2(currentSpin, error.w);
        if (currentSpin > 1.0e-9)
            attitudeError.mul(currentAngle / currentSpin);
        else attitudeError.zero();
        // Orbital angular rate, outward × relative / r, in body space.
        Vector3d feedForward = sceneToBody.transform(
                new Vector3d(outward).cross(relative).div(radius));
        // Errors above 0.3 rad use orbitRotation, smaller ones rotation; above 0.15 rad the phase
        // reads ORBIT RESTORING.
        Vector3d angular = currentAngle > 0.3 ? AttitudeGuidance.orbitRotation(
                actuators, controllableGroups, attitudeError, feedForward, shipSpin)
                : AttitudeGuidance.rotation(actuators, controllableGroups,
                attitudeError, feedForward, shipSpin);
        return new Demand(sceneToBody.transform(localAcceleration),
                angular, currentAngle > 0.15 ? "ORBIT RESTORING" : "ORBITING");
    }

    /** Rotation from the captured local facing/normal frame to the current one. */
    public static Quaterniond attitude(Lock lock, Vector3dc offset,
                                       Quaterniondc bodyToScene,
                                       Quaterniondc cosmicToScene) {
        Quaterniond sceneToBody = new Quaterniond(bodyToScene).conjugate();
        // Current facing is the offset direction and up the locked normal, both in body space,
        // matching what capture stored.
        Vector3d bodyFacing = sceneToBody.transform(
                new Vector3d(offset).normalize());
        Vector3d bodyUp = sceneToBody.transform(cosmicToScene.transform(
                new Vector3d(lock.normalCosmic)));
        Matrix3d current = basis(bodyFacing, bodyUp);
        Matrix3d captured = basis(lock.facingLocal, lock.normalLocal);
        // current · capturedᵀ rotates the captured frame onto the current one; both are
        // orthonormal, as setFromNormalized needs.
        return new Quaterniond().setFromNormalized(
                current.mul(captured.transpose())).normalize();
    }

    /**
     * Columns are x = y × z, y and z, with y made perpendicular to facing, giving a right-handed
     * orthonormal frame.
     */
    private static Matrix3d basis(Vector3dc facing, Vector3dc up) {
        Vector3d z = new Vector3d(facing).normalize();
        Vector3d y = new Vector3d(up).fma(-up.dot(z), z).normalize();
        return new Matrix3d().setColumn(0, new Vector3d(y).cross(z))
                .setColumn(1, y).setColumn(2, z);
    }

    private AutopilotOrbit() {}
}
