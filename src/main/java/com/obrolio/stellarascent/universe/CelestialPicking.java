package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Ray-sphere entry distance. */
public final class CelestialPicking {
    private CelestialPicking() {
    }

    /**
     * Direction must be normalized; zero inside the sphere, infinite when the
     * ray misses it.
     */
    public static double entry(Vec3 origin, Vec3 direction, double radius) {
        // Distance along the ray to the point closest to the sphere centre.
        double centre = origin.dot(direction);
        // An origin inside or on the sphere hits immediately.
        if (origin.lengthSqr() <= radius * radius) {
            return 0;
        }
        // The sphere is behind the ray.
        if (centre <= 0) {
            return Double.POSITIVE_INFINITY;
        }
        double closest = origin.subtract(direction.scale(centre)).lengthSqr();
        if (closest > radius * radius) {
            return Double.POSITIVE_INFINITY;
        }
        // Near intersection, clamped to at least zero.
        return Math.max(0, centre - Math.sqrt(radius * radius - closest));
    }
}
