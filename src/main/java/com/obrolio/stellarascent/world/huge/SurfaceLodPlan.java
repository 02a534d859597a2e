/*
 * Chooses which surface tiles to draw for a cube-faced body by greedily splitting the six
 * full-face roots in order of estimated screen-space error. A priority queue pops the worst
 * remaining tile, with ties broken by face, u and v. The tile becomes a leaf when its error is
 * within the target, its width or depth is 16 or less, or splitting would exceed the tile budget.
 * Otherwise four children replace it. An optional view cone gives zero error to tiles outside it,
 * so they stay coarse. The leaves are then sorted by face, u and v, so equal inputs give equal
 * lists.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.joml.Vector3d;

/** View-dependent bounded LOD quadtree over the six inscribed-cube faces. */
public final class SurfaceLodPlan {
    /** A contiguous cell in one face's {@code (u,v)} square. */
    public record Tile(CubeSurface.Face face, long u, long v, long width, long depth, int level) {
        /**
         * Folds every component into one key, rotating each by a different amount, then mixes it;
         * tiles equal under the record's component-wise equals build equal keys, so the hash stays
         * consistent with equals.
         */
        @Override public int hashCode() {
            long key = ProceduralUniverse.mix(u) ^ Long.rotateLeft(ProceduralUniverse.mix(v), 23)
                ^ Long.rotateLeft(width, 11) ^ Long.rotateLeft(depth, 41) ^ ((long) face.ordinal() << 7) ^ level;
            return Long.hashCode(ProceduralUniverse.mix(key));
        }
    }

    private record Candidate(Tile tile, double error) {}

    public static List<Tile> select(CubeSurface body, Vector3d observer, double focalPixels,
                                    double errorPixels, int maxTiles) {
        // A null look direction turns off view-cone culling, so every tile is judged by distance
        // alone.
        return select(body, observer, focalPixels, errorPixels, maxTiles, null, 0.0);
    }

    /** Splits tiles by screen-space error and returns a deterministic non-overlapping frontier. */
    public static List<Tile> select(CubeSurface body, Vector3d observer, double focalPixels,
                                    double errorPixels, int maxTiles, Vector3d look, double tanHalfFov) {
        if (!observer.isFinite() || !Double.isFinite(focalPixels) || focalPixels <= 0.0
            || !Double.isFinite(errorPixels) || errorPixels <= 0.0 || maxTiles < 6 || maxTiles > 16384) {
            throw new IllegalArgumentException("Invalid LOD budget/view");
        }
        // Largest error first, with ties falling back to face, u and v, so the split order does
        // not depend on insertion order. That order also decides which tiles get split when the
        // budget is tight.
        Comparator<Candidate> order = Comparator.comparingDouble(Candidate::error).reversed()
            .thenComparingInt(c -> c.tile.face.ordinal()).thenComparingLong(c -> c.tile.u).thenComparingLong(c -> c.tile.v);
        PriorityQueue<Candidate> pending = new PriorityQueue<>(order);
        ArrayList<Tile> leaves = new ArrayList<>();
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            Tile root = new Tile(face, -body.halfExtent(), -body.halfExtent(), body.halfExtent() * 2L, body.halfExtent() * 2L, 0);
            pending.add(new Candidate(root, error(root, body, observer, focalPixels, look, tanHalfFov)));
        }
        while (!pending.isEmpty()) {
            Candidate next = pending.remove();
            Tile t = next.tile;
            // The popped candidate is already out of the queue, so leaves + pending + 4 is the
            // tile count after a split; keeping it within maxTiles bounds the output, and the
            // minimum of 6 leaves room for the roots.
            if (next.error <= errorPixels || t.width <= 16 || t.depth <= 16 || leaves.size() + pending.size() + 4 > maxTiles) {
                leaves.add(t);
                continue;
            }
            // For odd extents the second child takes the remainder, e.g. width 5 splits into 2 and
            // 3, so the children tile the parent exactly.
            long left = t.width / 2L, top = t.depth / 2L;
            for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
                Tile child = new Tile(t.face, t.u + (x == 0 ? 0 : left), t.v + (z == 0 ? 0 : top),
                    x == 0 ? left : t.width - left, z == 0 ? top : t.depth - top, t.level + 1);
                pending.add(new Candidate(child, error(child, body, observer, focalPixels, look, tanHalfFov)));
            }
        }
        leaves.sort(Comparator.comparingInt((Tile t) -> t.face.ordinal()).thenComparingLong(Tile::u).thenComparingLong(Tile::v));
        return List.copyOf(leaves);
    }

    private static double error(Tile t, CubeSurface body, Vector3d observer, double focal, Vector3d look, double tanHalfFov) {
        // A zero error never exceeds the positive threshold, so out-of-view tiles are never split.
        if (look != null && !inView(t, body, observer, look, tanHalfFov)) return 0.0;
        Vector3d p = t.face.fromBody(observer);
        // dx and dz are how far the observer lies outside the tile's u and v ranges (zero when
        // directly above it), and dy is its height above the face plane.
        double dx = Math.max(Math.max(t.u - p.x, p.x - (t.u + t.width)), 0.0);
        double dz = Math.max(Math.max(t.v - p.z, p.z - (t.v + t.depth)), 0.0);
        double dy = p.y - body.halfExtent();
        // The floor of 1 avoids dividing by zero; e.g. a 1024-wide tile at distance 1000 with
        // focal 1000 gives 1024 * 1000 / 8000 = 128 pixels.
        double distance = Math.max(1.0, Math.sqrt(dx * dx + dy * dy + dz * dz));
        // Use the finest interval emitted by SurfaceLodMesh as the face-surface sample spacing.
        return Math.max(t.width, t.depth) * focal / (8.0 * distance);
    }

    /** Conservative view-cone test; tiles outside it are not split. */
    public static boolean inView(Tile t, CubeSurface body, Vector3d observer, Vector3d look, double tanHalfFov) {
        Vector3d center = t.face.toBody(t.u + t.width * 0.5, body.halfExtent(), t.v + t.depth * 0.5).sub(observer);
        double along = center.dot(look);
        // Pads half the tile diagonal by 512, the same bound Sample puts on relief, so raised
        // terrain near the edge is still counted.
        double radius = Math.hypot(t.width, t.depth) * 0.5 + 512.0;
        double perpendicular = new Vector3d(center).cross(look).length();
        // Rejects tiles wholly behind the eye (along + radius not positive) and tiles whose centre
        // lies farther from the view axis than the cone's radius at that depth plus a margin that
        // grows with the tile radius.
        return along + radius > 0.0 && perpendicular <= Math.max(0.0, along) * tanHalfFov + radius * (1.0 + tanHalfFov);
    }

    private SurfaceLodPlan() {
    }
}
