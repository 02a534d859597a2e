package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.physics.mass.MassData;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Delegates all mass properties to another {@link MassData} but reports a separately stored centre of mass.
 * The plot constructor shifts the delegate's centre of mass by the plot offset.
 */
public record PlotMassData(MassData delegate, Vector3dc center) implements MassData {
    /**
     * Shifts only in x and z; the copy keeps the delegate's vector unchanged. For example, a
     * centre at (1,2,3) with a plot at (16,32) gives (17,2,35).
     */
    public PlotMassData(MassData delegate, int plotX, int plotZ) {
        this(delegate, new Vector3d(delegate.getCenterOfMass()).add(plotX, 0, plotZ));
    }

    @Override
    public double getMass() {
        return delegate.getMass();
    }

    @Override
    public double getInverseMass() {
        return delegate.getInverseMass();
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return delegate.getInertiaTensor();
    }

    @Override
    public Matrix3dc getInverseInertiaTensor() {
        return delegate.getInverseInertiaTensor();
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return center;
    }
}
