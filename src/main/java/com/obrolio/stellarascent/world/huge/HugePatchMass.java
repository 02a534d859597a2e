/*
 * Supplies sable MassData for huge-surface patches: a capped, positive mass and a single moment
 * that forms an isotropic inertia tensor, with the centre of mass fixed at the local origin. write
 * and read carry the two values through a CompoundTag.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import net.minecraft.nbt.CompoundTag;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Finite collision mass for a huge-world local patch.
 */
public final class HugePatchMass implements MassData {
    public static final String MASS = "HugeCollisionMass";
    public static final String MOMENT = "HugeCollisionMoment";
    private final double mass;
    private final double moment;
    private final Matrix3dc inertia;
    private final Matrix3dc inverse;
    private final Vector3dc center = new Vector3d();

    public HugePatchMass(double mass, double moment) {
        // Non-finite or non-positive input throws, so getInverseMass and the inverse tensor never
        // divide by zero; mass is capped at 1e24 and moment at 1e34.
        if (!Double.isFinite(mass) || mass <= 0 || !Double.isFinite(moment) || moment <= 0)
            throw new IllegalArgumentException("Invalid collision mass");
        this.mass = Math.min(mass, 1.0E24D);
        this.moment = Math.min(moment, 1.0E34D);
        inertia = new Matrix3d().scaling(this.moment);
        inverse = new Matrix3d().scaling(1D / this.moment);
    }

    /**
     * Passes through the constructor, so the stored values are already checked and capped, and bad
     * inertia throws before the tag is written.
     */
    public static void write(CompoundTag tag, PlanetInertia inertia) {
        HugePatchMass mass = new HugePatchMass(inertia.mass(), inertia.moment());
        tag.putDouble(MASS, mass.mass);
        tag.putDouble(MOMENT, mass.moment);
    }

    /**
     * Returns null unless the tag carries the StellarHugeSurfacePatch flag and both keys; invalid
     * stored values still throw.
     */
    public static HugePatchMass read(CompoundTag tag) {
        return tag != null && tag.getBoolean("StellarHugeSurfacePatch")
                && tag.contains(MASS) && tag.contains(MOMENT)
                ? new HugePatchMass(tag.getDouble(MASS), tag.getDouble(MOMENT)) : null;
    }

    @Override public double getMass() { return mass; }
    @Override public double getInverseMass() { return 1D / mass; }
    @Override public Matrix3dc getInertiaTensor() { return inertia; }
    @Override public Matrix3dc getInverseInertiaTensor() { return inverse; }
    @Override public Vector3dc getCenterOfMass() { return center; }
}
