package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.CelestialSpin;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Orients a spinning body so the given face sees the sun just above its morning horizon. */
public final class StartingMorning {
    /**
     * Sine of 10 degrees, about 0.174: the sun's target elevation above the horizon at dawn.
     */
    public static final double SUN_HEIGHT = Math.sin(Math.toRadians(10.0));

    public static BodySpinState dawn(CelestialSpin spin, double tick, Vector3dc sunDirection,
                                     Vector3dc orbitNormal, Vector3dc face) {
        final Vector3d sun = new Vector3d(sunDirection).normalize();
        // Projects the orbit normal onto the plane perpendicular to the sun, so the pole starts at
        // right angles to the sunlight.
        final Vector3d projectedPole = new Vector3d(orbitNormal)
                .sub(new Vector3d(sun).mul(orbitNormal.dot(sun)));
        // When the orbit normal is parallel to the sun the projection vanishes; any perpendicular
        // is used, avoiding a helper axis that is nearly parallel to the sun.
        if (projectedPole.lengthSquared() < 1.0e-20) projectedPole.set(sun.cross(
                Math.abs(sun.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0), new Vector3d()));
        projectedPole.normalize();

        // Tilt the pole about the sun direction.
        final Vector3d pole = new Quaterniond().rotationAxis(spin.tilt(), sun.x, sun.y, sun.z)
                .transform(projectedPole);
        final Vec3 omega = spin.angularVelocity();
        final Vector3d spinAxis = new Vector3d(omega.x, omega.y, omega.z).normalize();

        // Turn the current spin axis onto the new pole, then rotate about it until the face reaches the target hour.
        Quaterniond orientation = new Quaterniond().rotationTo(spinAxis, pole).mul(spin.orientation(tick));
        final Vector3d local = new Vector3d(face).normalize();
        Vector3d world = orientation.transform(local);
        // Latitude is the face's height along the pole; radius is its distance from the axis, 1 at
        // the equator and 0 at a pole.
        final double latitude = world.dot(pole);
        final Vector3d radial = new Vector3d(world).sub(new Vector3d(pole).mul(latitude));
        final double radius = radial.length();
        radial.normalize();
        final double currentHour = Math.atan2(pole.dot(new Vector3d(radial).cross(sun)), radial.dot(sun));
        // Hour angle at which the face sees the sun at SUN_HEIGHT; at a pole the ratio exceeds 1
        // and is clamped.
        final double targetHour = Math.acos(Math.clamp(SUN_HEIGHT / radius, -1.0, 1.0));
        orientation = new Quaterniond().rotationAxis(currentHour - targetHour, pole.x, pole.y, pole.z)
                .mul(orientation).normalize();
        // Angular velocity keeps its original magnitude but now points along the new pole.
        return new BodySpinState(tick, orientation, pole.mul(omega.length()));
    }

    private StartingMorning() {}
}
