package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3dc;

/**
 * Line-of-sight test against the solid core of a cube planet. Points are in the body frame, centred
 * on the body with axes along the cube faces; the core is the cube of the given half extent.
 */
public final class CreatureOcclusion {
    /**
     * Whether the segment from one point to the other passes through the core cube (slab test).
     * A segment that only touches a face or an edge is not blocked, and neither is a zero or
     * negative core.
     */
    public static boolean blockedByCore(Vector3dc from, Vector3dc to, double half) {
        // The negated test also returns false for a NaN half extent.
        if (!(half > 0.0)) return false;
        // The segment is from + t·(to − from) for t in [0, 1]. enter and exit narrow that range
        // one slab at a time.
        double enter = 0.0, exit = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double start = from.get(axis), delta = to.get(axis) - start;
            // A near-zero delta on an axis is treated as parallel to that slab, which avoids
            // dividing by it.
            if (Math.abs(delta) < 1.0E-12) {
                // Parallel to this slab: blocked only while inside it.
                if (start <= -half || start >= half) return false;
                continue;
            }
            // These are the t values where the segment crosses the two planes. Start -5, delta 10,
            // half 1 gives a = 0.4 and b = 0.6.
            double a = (-half - start) / delta, b = (half - start) / delta;
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            // >= also rejects enter == exit, which is a segment grazing an edge or face.
            if (enter >= exit) return false;
        }
        return true;
    }

    private CreatureOcclusion() {}
}
