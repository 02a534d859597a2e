/*
 * Keeps a short history of positions recorded while powered, in a deque capped at 192 points.
 * Points expire after 80 ticks, and each new powered run gets its own strip number so separate
 * runs are not joined. Time going backwards or a jump of more than 100,000 blocks clears the
 * history.
 */
package com.obrolio.stellarascent.client;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Time-ordered trail of powered positions, split into a new strip for each powered run. */
final class TrailPath {
    /**
     * Age in ticks at which a point is removed and its alpha reaches 0.
     */
    static final double LIFETIME = 80.0D;
    static final int LIMIT = 192;

    record Point(Vec3 position, double tick, int color, String style, int strip) {}

    private final ArrayDeque<Point> points = new ArrayDeque<>();
    private Vec3 previous;
    private double lastTick = Double.NaN;
    private boolean wasPowered;
    private int strip;

    /**
     * Expiry runs before any input is rejected, so even invalid samples age out old points.
     */
    void sample(Vec3 position, double tick, boolean powered, int color, String style) {
        expire(tick);
        if (!finite(position) || !Double.isFinite(tick)) return;
        if (Double.isFinite(lastTick) && tick < lastTick) {
            points.clear();
            previous = null;
            lastTick = Double.NaN;
        }
        // Sample at most about once per tick.
        if (Double.isFinite(lastTick) && tick - lastTick < 0.95D) return;
        if (previous != null && previous.distanceTo(position) > 100_000D) {
            points.clear();
            previous = null;
        }
        // The strip number goes up on each change from unpowered to powered.
        if (powered && !wasPowered) strip++;
        if (powered && previous != null && previous.distanceToSqr(position) > 1.0E-6D) {
            // When a run starts, the last sampled position is added first, so the strip begins
            // where power came on.
            if (points.isEmpty() || !wasPowered) points.add(new Point(previous, lastTick, color, style, strip));
            points.add(new Point(position, tick, color, style, strip));
            while (points.size() > LIMIT) points.removeFirst();
        }
        previous = position;
        lastTick = tick;
        wasPowered = powered;
    }

    void expire(double tick) {
        while (!points.isEmpty() && tick - points.getFirst().tick() >= LIFETIME) points.removeFirst();
    }

    List<Point> points() {
        // Returns a copy, so callers cannot change the deque.
        return List.copyOf(points);
    }

    static double alpha(double age) {
        double life = Math.max(0D, Math.min(1D, 1D - age / LIFETIME));
        // Smoothstep of the remaining life: at age 40, life is 0.5 and alpha is 0.25 × 2 = 0.5.
        return life * life * (3D - 2D * life);
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }
}
