package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Solver mass of a local celestial proxy: a solid cube of uniform density centred on the origin,
 * matching the 3x3x3 block core that each proxy body holds.
 */
public final class CelestialMassData implements MassData {
    private final double mass;
    private final Matrix3dc inertia;
    private final Matrix3dc inverse;
    /**
     * The centre of mass is the origin.
     */
    private final Vector3dc center = new Vector3d();

    /**
     * The cube spans -halfExtent..halfExtent on each axis, so its moment is m·s²/6 with side
     * s = 2·halfExtent.
     */
    public CelestialMassData(double mass, double halfExtent) {
        // Rejects NaN, infinities and non-positive values, so the inverse mass and inverse inertia
        // below stay finite.
        if (!Double.isFinite(mass) || mass <= 0 || !Double.isFinite(halfExtent) || halfExtent <= 0)
            throw new IllegalArgumentException("Invalid celestial mass");
        this.mass = mass;
        double side = 2.0 * halfExtent;
        // Example: mass 27 and halfExtent 1.5 give side 3 and moment 27·9/6 = 40.5 on each axis.
        double moment = mass * side * side / 6.0;
        // A centred cube has equal moments on all axes and no products of inertia, so a scaled
        // identity.
        inertia = new Matrix3d().scaling(moment);
        inverse = new Matrix3d().scaling(1.0 / moment);
    }

    @Override public double getMass() { return mass; }
    @Override public double getInverseMass() { return 1.0 / mass; }
    @Override public Matrix3dc getInertiaTensor() { return inertia; }
    @Override public Matrix3dc getInverseInertiaTensor() { return inverse; }
    @Override public Vector3dc getCenterOfMass() { return center; }
}
