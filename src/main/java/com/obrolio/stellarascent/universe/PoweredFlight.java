/*
 * Converts flight speeds into scene units and computes how long a straight, constant-velocity move
 * stays inside a cube or sphere centred on the origin, or how long it takes to reach the cube. It
 * also gives the part of a 0.05 s tick left after covering a distance. Returned times are in
 * whatever unit the velocity is measured per.
 */
package com.obrolio.stellarascent.universe;

/** Unit conversion and boundary-crossing helpers for powered flight. */
public final class PoweredFlight {
    public static final double TICK_SECONDS = 0.05d;

    /**
     * Rejects non-finite or negative speeds and non-positive scales. For example, 20 blocks per
     * second at scale 4 gives 5.
     */
    public static double localSpeed(double blocksPerSecond, double sceneScale) {
        if (!Double.isFinite(blocksPerSecond) || blocksPerSecond < 0 || !Double.isFinite(sceneScale)
            || sceneScale <= 0) throw new IllegalArgumentException("Invalid powered flight units");
        return blocksPerSecond / sceneScale;
    }

    /** The later side of an axis-aligned cubic boundary at the origin. */
    public static double cubeExit(net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 v,
                                  double radius) {
        // Returns 0 when AtmosphericEntry.radius(p) already exceeds the boundary.
        if (AtmosphericEntry.radius(p) > radius) return 0;
        double exit = Double.POSITIVE_INFINITY;
        // For each moving axis, this is the time to reach the face in the direction of travel. The
        // smallest is the first exit, and a zero velocity leaves infinity.
        if (v.x != 0) exit = Math.min(exit, (Math.copySign(radius, v.x) - p.x) / v.x);
        if (v.y != 0) exit = Math.min(exit, (Math.copySign(radius, v.y) - p.y) / v.y);
        if (v.z != 0) exit = Math.min(exit, (Math.copySign(radius, v.z) - p.z) / v.z);
        return Math.max(0, exit);
    }

    /** The later side of a spherical boundary at the origin; returns zero outside the sphere. */
    public static double sphereExit(net.minecraft.world.phys.Vec3 p, net.minecraft.world.phys.Vec3 v,
                                    double radius) {
        // The expression is the larger root of |p + v t| = radius when v has unit length. The
        // clamps keep tangent and rounding cases non-negative.
        if (p.lengthSqr() > radius * radius) return 0;
        double dot = p.dot(v);
        return Math.max(0, -dot + Math.sqrt(Math.max(0, dot * dot + radius * radius
            - p.lengthSqr())));
    }

    /** The earlier side of a cubic boundary, or infinity when the straight line misses it. */
    public static double cubeEntry(net.minecraft.world.phys.Vec3 p,
                                   net.minecraft.world.phys.Vec3 v, double radius) {
        // Slab test: the per-axis entry and exit intervals are intersected. Because enter starts
        // at 0, a start inside the cube returns 0.
        double enter = 0, exit = Double.POSITIVE_INFINITY;
        double[] start = {p.x, p.y, p.z}, speed = {v.x, v.y, v.z};
        for (int axis = 0; axis < 3; axis++) {
            if (speed[axis] == 0) {
                // A motionless axis outside its slab can never enter.
                if (Math.abs(start[axis]) > radius) return Double.POSITIVE_INFINITY;
                continue;
            }
            double a = (-radius - start[axis]) / speed[axis];
            double b = (radius - start[axis]) / speed[axis];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            // Disjoint intervals, including a cube lying wholly behind the motion, mean the line
            // misses.
            if (enter > exit) return Double.POSITIVE_INFINITY;
        }
        return enter;
    }

    public static double remainingSeconds(double localDistance, double localSpeed) {
        // For example, a distance of 0.5 at speed 20 takes 0.025 s, leaving 0.025 s of the tick.
        // The result is clamped to 0..0.05, and a non-positive speed gives 0.
        return localSpeed <= 0 ? 0 : Math.clamp(TICK_SECONDS - localDistance / localSpeed, 0, TICK_SECONDS);
    }
    private PoweredFlight() {}
}
