package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SceneGravityCompensation {
    /** Returns the exact velocity delta needed to cancel an external acceleration for one step. */
    public static Vector3d velocityDelta(Vector3dc externalAcceleration, double deltaTime) {
        // Non-finite or negative input throws, so NaN cannot spread into solver velocities.
        if (!Double.isFinite(deltaTime) || deltaTime < 0.0 || !Double.isFinite(externalAcceleration.x())
            || !Double.isFinite(externalAcceleration.y()) || !Double.isFinite(externalAcceleration.z())) {
            throw new IllegalArgumentException("Non-finite scene gravity or invalid substep");
        }
        return new Vector3d(externalAcceleration).mul(-deltaTime);
    }

    private SceneGravityCompensation() {}
}
