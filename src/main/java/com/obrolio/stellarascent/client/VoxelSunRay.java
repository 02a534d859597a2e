/*
 * Walks a ray through a grid of unit cells, multiplying the transmission of each cell it enters
 * until it passes maxDistance or is nearly blocked.
 */
package com.obrolio.stellarascent.client;

public final class VoxelSunRay {
    @FunctionalInterface
    public interface Transmission {
        double at(int x, int y, int z);
    }

    /** Steps cell by cell along the ray, multiplying each cell's transmission until the distance is covered. */
    public static double trace(
            double x, double y, double z, double dx, double dy, double dz, double maxDistance, Transmission sample) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // An invalid direction, distance or origin counts as fully blocked (0.0).
        if (!Double.isFinite(length) || length == 0.0 || !Double.isFinite(maxDistance) || maxDistance <= 0.0
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return 0.0;
        }
        dx /= length; dy /= length; dz /= length;
        int ix = (int)Math.floor(x);
        int iy = (int)Math.floor(y);
        int iz = (int)Math.floor(z);
        int sx = dx > 0.0 ? 1 : dx < 0.0 ? -1 : 0;
        int sy = dy > 0.0 ? 1 : dy < 0.0 ? -1 : 0;
        int sz = dz > 0.0 ? 1 : dz < 0.0 ? -1 : 0;
        double adx = sx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        double ady = sy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dy);
        double adz = sz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);
        // Distance along the ray to the first boundary on each axis. For example, x=0.25 moving in
        // +x gives tx=0.75, so the starting cell is never sampled and cell 1 is sampled first.
        double tx = sx == 0 ? adx : (sx > 0 ? ix + 1 - x : x - ix) * adx;
        double ty = sy == 0 ? ady : (sy > 0 ? iy + 1 - y : y - iy) * ady;
        double tz = sz == 0 ? adz : (sz > 0 ? iz + 1 - z : z - iz) * adz;
        double transmission = 1.0;
        do {
            double t = Math.min(tx, Math.min(ty, tz));
            // A cell whose entry lies past maxDistance is not sampled. With maxDistance 2 in the
            // example above, cells 1 and 2 are sampled, and the crossing at 2.75 ends the trace.
            if (t > maxDistance) return transmission;
            // On a tie, every axis whose boundary lies at t steps, so the ray crosses an edge or
            // corner diagonally in one move.
            if (tx <= t) { ix += sx; tx += adx; }
            if (ty <= t) { iy += sy; ty += ady; }
            if (tz <= t) { iz += sz; tz += adz; }
            double segment = sample.at(ix, iy, iz);
            // A non-finite sample counts as fully blocked.
            if (!Double.isFinite(segment)) return 0.0;
            // Each cell's transmission is clamped to [0, 1]; the ray counts as blocked below 2%.
            transmission *= Math.max(0.0, Math.min(1.0, segment));
        } while (transmission >= 0.02);
        return 0.0;
    }

    private VoxelSunRay() { }
}
