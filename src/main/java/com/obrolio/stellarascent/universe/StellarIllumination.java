/*
 * Scalar lighting helpers for a sphere lit by a star. phaseCosine gives the star–observer angle at
 * a body, and illuminatedFraction and reflectedPhase turn that angle into brightness factors.
 * transmission treats the star and the occluder as flat disks of angular radius and uses
 * diskOverlap to find how much starlight passes.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/**
 * Continuous phase, illumination, and eclipse-geometry functions.
 * Coordinates are arbitrary but must be shared by all vectors supplied.
 */
public final class StellarIllumination {
    /** 1 = observer sees the fully lit side; -1 = observer sees the night side. */
    public static double phaseCosine(Vec3 body, Vec3 star, Vec3 observer) {
        // Cosine of the angle at the body between the directions to the star and to the observer,
        // clamped against rounding.
        return java.lang.Math.clamp(OrbitalField.unit(star.subtract(body)).dot(
                OrbitalField.unit(observer.subtract(body))), -1, 1);
    }

    public static double illuminatedFraction(double phaseCosine) {
        return (1 + java.lang.Math.clamp(phaseCosine, -1, 1)) * 0.5;
    }

    /** Lambert spherical-disk phase integral, normalized so full phase = 1. */
    public static double reflectedPhase(double phaseCosine) {
        // Full phase (cosine 1) gives 1; quarter phase (cosine 0) gives 1/π, about 0.318.
        double phase = java.lang.Math.acos(java.lang.Math.clamp(phaseCosine, -1, 1));
        return java.lang.Math.max(0, (java.lang.Math.sin(phase)
                + (Math.PI-phase)*java.lang.Math.cos(phase))/Math.PI);
    }

    /** Fraction of a star's projected disk reaching a point, in [0,1]. */
    public static double transmission(Vec3 point, Vec3 star, double starRadius,
                                      Vec3 occluder, double occluderRadius) {
        Vec3 toStar = star.subtract(point), toOccluder = occluder.subtract(point);
        double distance = toStar.length(), occluderDistance = toOccluder.length();
        // Nothing is blocked when there is no occluder, when the point is inside the star, or when
        // the occluder is not between the point and the star.
        if (occluderRadius <= 0 || distance <= starRadius || occluderDistance >= distance
                || toStar.dot(toOccluder) <= 0) return 1;
        if (occluderDistance <= occluderRadius) return 0;
        double starAngle = java.lang.Math.asin(java.lang.Math.clamp(starRadius / distance, 0, 1));
        double bodyAngle = java.lang.Math.asin(java.lang.Math.clamp(occluderRadius / occluderDistance, 0, 1));
        double separation = java.lang.Math.acos(java.lang.Math.clamp(
                toStar.dot(toOccluder) / (distance*occluderDistance), -1, 1));
        // A star too small in angle is treated as a point, so it is either fully hidden or fully
        // seen.
        if (starAngle < 1e-12) return separation < bodyAngle ? 0 : 1;
        double covered = diskOverlap(starAngle, bodyAngle, separation) / (Math.PI*starAngle*starAngle);
        return 1 - covered;
    }

    /**
     * Lens area of two disks of radii a and b whose centres are center apart; when one disk
     * contains the other, the result is the smaller disk's area. Example a = b = center = 1: 2π/3
     * - √3/2 ≈ 1.228.
     */
    static double diskOverlap(double a, double b, double center) {
        if (center >= a + b) return 0;
        if (center <= java.lang.Math.abs(a - b)) return Math.PI*java.lang.Math.min(a, b)*java.lang.Math.min(a, b);
        double alpha = java.lang.Math.acos(java.lang.Math.clamp((center*center + a*a - b*b) / (2*center*a), -1, 1));
        double beta = java.lang.Math.acos(java.lang.Math.clamp((center*center + b*b - a*a) / (2*center*b), -1, 1));
        return a*a*alpha + b*b*beta - 0.5*java.lang.Math.sqrt(java.lang.Math.max(0,
                (-center + a + b)*(center + a - b)*(center - a + b)*(center + a + b)));
    }

    private StellarIllumination() {}
}
