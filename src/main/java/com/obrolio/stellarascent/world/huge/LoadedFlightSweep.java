/*
 * Holds geometry helpers for moving across the edge of an axis-aligned crust box centred on the
 * origin with the given half extent. trace advances a path in 8-unit steps and stops at the first
 * point the ready predicate rejects, reporting how far the path is clear. The other three methods
 * test one axis at a time for whether a position or segment lies beyond the crust by a margin.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.function.Predicate;

import org.joml.Vector3d;

public final class LoadedFlightSweep {
    public static final double INTERVAL = 8;
    public static final int MAX_PROBES = 64;
    public static final double DEPARTURE_HEIGHT = 1024;

    public record Result(Vector3d displacement, Vector3d waitingAt, int probes) {
    }

    /**
     * Returns true when some coordinate is beyond halfExtent + 1024 and the direction on that axis
     * is zero or points outward. For example, with halfExtent 512, x = 1600 exceeds 1536, so
     * direction x = 0.5 gives true. A near-zero direction always gives false.
     */
    public static boolean canDepart(Vector3d position, Vector3d direction, double halfExtent) {
        double exterior = halfExtent + DEPARTURE_HEIGHT;
        if (direction.lengthSquared() < 1e-16) return false;
        for (int axis = 0; axis < 3; axis++) {
            double value = position.get(axis);
            if (Math.abs(value) > exterior && value * direction.get(axis) >= 0) return true;
        }
        return false;
    }

    /**
     * For delta length 20, probes fall at 8, 16 and 20. If all pass, the result is the full delta
     * after 3 probes. If the probe at 16 fails, the result is a displacement of 8, waiting at the
     * 16 point, after 2 probes. Paths longer than 512 stop after 64 probes with a displacement of
     * 512, waiting at 520.
     */
    public static Result trace(Vector3d from, Vector3d delta, Predicate<Vector3d> ready) {
        if (!from.isFinite() || !delta.isFinite()) throw new IllegalArgumentException("Nonfinite flight path");
        double length = delta.length();
        if (!Double.isFinite(length)) throw new IllegalArgumentException("Unbounded flight path");
        if (length == 0) return new Result(new Vector3d(), null, 0);
        Vector3d unit = new Vector3d(delta).div(length);
        double ready_distance = 0;
        for (int probe = 1; probe <= MAX_PROBES; probe++) {
            double test = Math.min(length, ready_distance + INTERVAL);
            Vector3d point = new Vector3d(unit).mul(test).add(from);
            if (!ready.test(point)) {
                return new Result(new Vector3d(unit).mul(ready_distance), point, probe);
            }
            ready_distance = test;
            // The equality is exact because Math.min returns length itself on the last step.
            if (ready_distance == length) return new Result(new Vector3d(delta), null, probe);
        }
        double final_distance = ready_distance;
        return new Result(new Vector3d(unit).mul(final_distance),
                new Vector3d(unit).mul(final_distance + INTERVAL).add(from), MAX_PROBES);
    }

    /**
     * Uses the same outward-axis rule as canDepart, with a 256 margin plus a 1e-4 tolerance, and
     * it rejects non-finite input or a non-positive extent.
     */
    public static boolean clearOfCrust(Vector3d position, Vector3d motion, double halfExtent) {
        if (!position.isFinite() || !motion.isFinite() || !Double.isFinite(halfExtent) || halfExtent <= 0) {
            throw new IllegalArgumentException("Invalid crust bounds");
        }
        if (motion.lengthSquared() < 1e-16) return false;
        double limit = halfExtent + 256 + 1e-4;
        for (int axis = 0; axis < 3; axis++) {
            double component = position.get(axis);
            if (Math.abs(component) > limit && component * motion.get(axis) >= 0) return true;
        }
        return false;
    }

    /**
     * Returns true when a segment's start and end are both beyond the boundary on the same side of
     * one axis. The segment is straight, so it then lies wholly in that outer slab and cannot
     * enter the box.
     */
    public static boolean outsideCrust(Vector3d position, Vector3d delta, double halfExtent, double margin) {
        if (!position.isFinite() || !delta.isFinite() || !Double.isFinite(halfExtent)
                || halfExtent <= 0 || !Double.isFinite(margin) || margin < 0) {
            throw new IllegalArgumentException("Invalid exterior flight bounds");
        }
        double boundary = halfExtent + margin;
        for (int axis = 0; axis < 3; axis++) {
            double start = position.get(axis), end = start + delta.get(axis);
            if ((start > boundary && end > boundary) || (start < -boundary && end < -boundary)) return true;
        }
        return false;
    }

    private LoadedFlightSweep() {
    }
}
