/*
 * Turns bomb counts and collisions into impulses on celestial bodies. Blast radius grows with the
 * cube root of the bomb count and impulse with the cube of radius/4, so one bomb gives radius 12
 * and impulse 27 × TNT_IMPULSE = 2.7e8, linear in the count. coupling scales such an impulse down
 * by distance from the body's surface, kick turns a momentum into an AU velocity change, and
 * impact derives a collision impulse independently.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Blast and impact impulses applied to celestial bodies. */
public final class CelestialDeflection {
    public static final double MASS_UNIT = 4.004653407259235e-18;
    public static final double TNT_IMPULSE = 4.0e6 * 2.5;
    public static final double ANTIMATTER_IMPULSE = TNT_IMPULSE * 1.0e3;

    private CelestialDeflection() {}

    /**
     * Zero or negative counts throw rather than giving a zero radius.
     */
    public static double blastRadius(long bombs) {
        if (bombs <= 0) {
            throw new IllegalArgumentException("Positive bomb count required");
        }
        return 12 * Math.cbrt(bombs);
    }

    public static double blastImpulse(double radius) {
        // NaN, infinite and negative radii throw; zero radius is allowed and gives zero impulse.
        if (!Double.isFinite(radius) || radius < 0) {
            throw new IllegalArgumentException("Invalid explosion power");
        }
        return TNT_IMPULSE * Math.pow(radius / 4, 3);
    }

    /** Quadratic falloff of blast coupling with distance from the body's surface. */
    public static double coupling(double distanceBlocks, double bodyRadius,
            double scheduledImpactRadius) {
        // Distance is measured from the surface, so points inside the body clamp to zero and get
        // full coupling of 1.
        double impactSurfaceDistance = Math.max(0, distanceBlocks - bodyRadius);
        if (scheduledImpactRadius <= 0
                || impactSurfaceDistance >= scheduledImpactRadius) {
            return 0;
        }
        // Example: body radius 100, scheduled radius 40, distance 120 gives surface distance 20,
        // linear 0.5 and coupling 0.25.
        double linear = 1 - impactSurfaceDistance / scheduledImpactRadius;
        return Math.pow(linear, 2);
    }

    /**
     * Velocity change in AU for a momentum applied to a body of the given
     * mass.
     */
    public static Vec3 kick(Vec3 shipAxisAuPerTick, double shipMass,
            double blocksPerAU) {
        // Summing the two scalars rejects NaN, infinities and a sum that overflows.
        if (!Double.isFinite(shipAxisAuPerTick.lengthSqr())
                || !Double.isFinite(shipMass + blocksPerAU)
                || shipMass <= 0 || blocksPerAU <= 0) {
            throw new IllegalArgumentException(
                    "Finite positive deflection units required");
        }
        return shipAxisAuPerTick.scale(MASS_UNIT / shipMass / blocksPerAU);
    }

    /**
     * Reduced-mass impulse along the contact normal from the closing speed;
     * zero for invalid input.
     */
    public static Vec3 impact(Vec3 nominalRelativeVelocity, Vec3 comToShipSurface,
            double nativeMass, double targetMass) {
        // Bad input yields a zero impulse instead of throwing, unlike kick.
        if (nativeMass <= 0 || targetMass <= 0 || !Double.isFinite(nativeMass
                + targetMass + nominalRelativeVelocity.lengthSqr()
                + comToShipSurface.lengthSqr())) {
            return Vec3.ZERO;
        }
        Vec3 normal = comToShipSurface.normalize();
        // Only the approaching component counts; separating bodies give zero closing speed and a
        // zero impulse.
        double closing = Math.max(0,
                -nominalRelativeVelocity.dot(normal));
        // Equals nativeMass·targetMass/(targetMass + nativeMass·MASS_UNIT), approaching nativeMass
        // when the target is far heavier.
        double reducedInDaltons = nativeMass
                / (1 + nativeMass * MASS_UNIT / targetMass);
        // The impulse points opposite the centre-to-surface normal.
        return normal.scale(-closing * reducedInDaltons);
    }
}
