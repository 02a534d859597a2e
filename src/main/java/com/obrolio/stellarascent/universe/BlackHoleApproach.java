package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/**
 * Flight into a black hole: a small fatal core inside the displayed horizon
 * and outbound launches away from it.
 */
public final class BlackHoleApproach {
    public static final double LAUNCH_SPEED = 6.3241077E08;

    private BlackHoleApproach() {
    }

    /** Fatal core radius, a small fraction of the displayed horizon. */
    public static double fatalRadius(double displayHorizonBlocks) {
        // 2% of the displayed horizon; a 500-block horizon gives a 10-block core.
        return displayHorizonBlocks * 0.02;
    }

    /** First contact of a world-relative ray segment with the fatal core. */
    public static double hit(Vec3 before, Vec3 after, double displayHorizonBlocks) {
        // The hole sits at the origin of the world-relative frame.
        return TravelIntersection.firstSphereEntry(before.x, before.y, before.z,
                after.x, after.y, after.z, 0, 0, 0,
                fatalRadius(displayHorizonBlocks));
    }

    public record Launch(Vec3 position, Vec3 velocity) {
    }

    /** Deterministic outbound launch starting three horizons out. */
    public static Launch launch(Vec3 blackHoleRelative, double displayHorizonBlocks, long seed) {
        // The same seed always yields the same axis.
        Vec3 axis = GalacticModel.unit(seed);
        return new Launch(blackHoleRelative.add(axis.scale(displayHorizonBlocks * 3)),
                axis.scale(LAUNCH_SPEED));
    }

    public static Launch launch(Vec3 blackHoleRelativeAU, double displayHorizonBlocks,
            Vec3 shipRelativeAU, Vec3 shipVelocityAU, long fallbackSeed) {
        Vec3 outward = shipRelativeAU.subtract(blackHoleRelativeAU);
        Vec3 axis;
        // A squared length of 1e-24 is a length of 1e-12; anything shorter has no usable
        // direction.
        if (outward.lengthSqr() > 1.0E-24) {
            axis = OrbitalField.unit(outward);
        } else {
            // With no offset, the ship leaves opposite to its velocity, or along the seeded axis
            // if it is also at rest.
            Vec3 deflected = shipVelocityAU.lengthSqr() > 1.0E-24
                    ? OrbitalField.unit(shipVelocityAU).scale(-1)
                    : GalacticModel.unit(fallbackSeed);
            axis = deflected;
        }
        // Starting three horizons out is 150 fatal radii away, so the launch cannot begin inside
        // the core.
        return new Launch(blackHoleRelativeAU.add(axis.scale(
                displayHorizonBlocks * 3)), axis.scale(LAUNCH_SPEED));
    }

    /** Start offset along the outgoing direction, at least twice the incoming distance. */
    public static Vec3 escapeStart(Vec3 outgoing, Vec3 incoming) {
        // The fixed floor keeps the start away from the hole even when the incoming offset is
        // zero.
        return OrbitalField.unit(outgoing).scale(Math.max(
                2.310176328767123,
                incoming.length() * 2));
    }
}
