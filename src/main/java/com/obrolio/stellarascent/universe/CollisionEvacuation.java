/*
 * Pushes a point out of a set of spheres, each grown by the clearance, by moving it along one
 * direction until no sphere contains it. The direction comes from the first sphere found
 * containing the point and is reused for every later push, so a push never moves the point back
 * into a sphere it already left.
 */
package com.obrolio.stellarascent.universe;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Sequential positive-ray escape from intersecting exclusion spheres, with boundary tolerance. */
public final class CollisionEvacuation {
    public record Exclusion(Vec3 center, double radius) {}

    /**
     * Iterates because moving out of one sphere may enter another. Spheres with a non-finite or
     * non-positive radius or a non-finite center are ignored; tangency counts as outside.
     */
    public static Vec3 outside(Vec3 start, List<Exclusion> exclusions, double clearance) {
        if (!Double.isFinite(start.lengthSqr()) || !Double.isFinite(clearance) || clearance <= 0.0) {
            throw new IllegalArgumentException("Evacuation position");
        }
        Vec3 candidate = start;
        Vec3 emergenceAxis = null;
        // Runs at most one pass more than the number of spheres; after the last pass the candidate
        // is returned even if it is still inside.
        for (int pass = 0; pass <= exclusions.size(); pass++) {
            boolean outside = true;
            for (Exclusion exclusion : exclusions) {
                if (!Double.isFinite(exclusion.radius()) || exclusion.radius() <= 0.0
                        || !Double.isFinite(exclusion.center().lengthSqr())) {
                    continue;
                }
                Vec3 relative = candidate.subtract(exclusion.center());
                double radius = exclusion.radius() + clearance;
                if (relative.lengthSqr() >= radius * radius) {
                    continue;
                }
                outside = false;
                if (emergenceAxis == null) {
                    emergenceAxis = relative.lengthSqr() > 1.0e-30
                            ? relative.normalize() : new Vec3(0, 1, 0);
                }
                double along = relative.dot(emergenceAxis);
                // Positive root of |relative + s·axis| = radius. Example: center at origin, radius
                // 10, clearance 1, candidate (2,0,0): along is 2, radius is 11, exit is 9, and
                // adding the clearance moves the candidate to (12,0,0).
                double exit = -along + Math.sqrt(Math.max(0.0,
                        along * along + radius * radius - relative.lengthSqr()));
                candidate = candidate.add(emergenceAxis.scale(exit + clearance));
            }
            if (outside) {
                return candidate;
            }
        }
        return candidate;
    }

    private CollisionEvacuation() {}
}
