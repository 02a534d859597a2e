/*
 * Fixed mass properties for a planet body, modelled as a 384-block cube with a hollow centre one
 * third its side plus a radius-12 sphere. Mass is one unit per estimated solid block: 384³ - 128³
 * + 4/3·π·12³, about 54,533,190.
 */
package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class VirtualPlanetMassData implements MassData {

    private static final double SIDE = 384.0;
    private static final double SHELL_VOLUME = Math.pow(SIDE, 3.0) - Math.pow(SIDE / 3.0, 3.0);
    private static final double CORE_VOLUME = 4.0 * Math.PI * Math.pow(12.0, 3.0) / 3.0;
    private static final long ESTIMATED_SOLID_BLOCKS = Math.round(SHELL_VOLUME + CORE_VOLUME);

    private static final double MASS = ESTIMATED_SOLID_BLOCKS;
    /**
     * M·s²/6 is the moment of a uniform solid cube about a central axis; it is used on all three
     * axes, so both tensors are scaled identity matrices.
     */
    private static final double MOMENT = MASS * SIDE * SIDE / 6.0;
    private static final Matrix3dc INERTIA = new Matrix3d().scaling(MOMENT);
    private static final Matrix3dc INVERSE_INERTIA = new Matrix3d().scaling(1.0 / MOMENT);
    private static final Vector3dc CENTER = new Vector3d();

    public static final VirtualPlanetMassData INSTANCE = new VirtualPlanetMassData();

    private VirtualPlanetMassData() {}

    @Override public double getMass() { return MASS; }
    @Override public double getInverseMass() { return 1.0 / MASS; }
    @Override public Matrix3dc getInertiaTensor() { return INERTIA; }
    @Override public Matrix3dc getInverseInertiaTensor() { return INVERSE_INERTIA; }
    @Override public Vector3dc getCenterOfMass() { return CENTER; }
    public static double estimatedMass() { return MASS; }
    public static long estimatedSolidBlocks() { return ESTIMATED_SOLID_BLOCKS; }

    private static final class PhysicalConstants {
        private static final double OUTER_SIDE = 384.0;
        private static final double INNER_SIDE = OUTER_SIDE / 3.0;
        private static final double CORE_RADIUS = 12.0;
    }
}
