// Plain stand-in for the host mod dev.ryanhcode.sable.api.physics.mass.MassData: only what this project calls.
package dev.ryanhcode.sable.api.physics.mass;

import org.joml.Matrix3dc;
import org.joml.Vector3dc;

public interface MassData {
    double getMass();
    double getInverseMass();
    Matrix3dc getInertiaTensor();
    Matrix3dc getInverseInertiaTensor();
    Vector3dc getCenterOfMass();

    /** No mass, or a mass or centre that is not a finite number. */
    default boolean isInvalid() { return !(getMass() > 0) || !Double.isFinite(getMass()) || !getCenterOfMass().isFinite(); }
}
