/*
 * Holds a validated mass and radius for a spherical body. The moment is 2/3·m·r², and deltaSpin
 * multiplies by 1.5/(m·r²), which divides (lever × impulse + torque) by that moment. of turns
 * solar masses into kilograms, then divides by 1000 times the cube of the huge scale's metres per
 * block.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Spherical body inertia. */
public record PlanetInertia(double mass, double radius) {
    public static final double SOLAR_KG = 1.98847e30;

    public PlanetInertia {
        if (!Double.isFinite(mass) || mass <= 0.0 || !Double.isFinite(radius) || radius <= 0.0) {
            throw new IllegalArgumentException("Invalid planet inertia");
        }
    }

    /** {@code solarMass} is given in solar masses and converted to game mass at the huge world scale. */
    public static PlanetInertia of(double solarMass, double radius) {
        double physicalKg = solarMass * SOLAR_KG;
        double gameMass = physicalKg / (1_000.0 * Math.pow(WorldScale.HUGE.physicalMetresPerBlock(), 3.0));
        return new PlanetInertia(gameMass, radius);
    }

    public double moment() { return mass * (radius * radius) * (2.0 / 3.0); }

    public Vector3d deltaVelocity(Vector3dc impulse) {
        return new Vector3d(impulse).div(mass);
    }

    public Vector3d deltaSpin(Vector3dc impulse, Vector3dc localTorque, Vector3dc lever) {
        return new Vector3d(lever).cross(impulse).add(localTorque)
                .div(mass).div(radius).div(radius).mul(1.5);
    }
}
