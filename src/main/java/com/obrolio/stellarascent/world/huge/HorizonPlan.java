package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** Quadtree tile planning for one cube-sphere face. */
public final class HorizonPlan {
    /**
     * Root tiles whose footprint lies farther than this from the viewer are dropped; with ROOT
     * 8192, a 9 by 9 grid of roots (4 each side) covers it.
     */
    public static final int REACH = 32768;
    public static final int ROOT = 8192;
    /**
     * Refinement stops at this size; halving 8192 gives 4096, 2048 ... 32, so every level stays a
     * power of two.
     */
    public static final int MIN = 32;

    public record Focus(double u, double v, double radius, int minimum) {
        public boolean refine(Tile tile) {
            // Extra refinement near the focus point, down to the focus minimum size.
            return tile.size() > minimum && tile.distance(u, v) < radius;
        }
    }

    /**
     * Corner u,v is the low edge of the footprint and size its width, so the tile spans [u,
     * u+size) on each axis.
     */
    public record Tile(long u, long v, int size) {
        @Override public int hashCode() {
            // Mixing each coordinate and rotating one keeps tiles that differ only by swapping u
            // and v from hashing alike.
            long h = ProceduralUniverse.mix(u) ^ Long.rotateLeft(ProceduralUniverse.mix(v), 23) ^ size;
            return Long.hashCode(ProceduralUniverse.mix(h));
        }
        /** Distance to the tile footprint on the infinite face plane. */
        public double distance(double x, double z) {
            // Zero inside the footprint; outside, the gap along each axis to the nearest edge. For
            // u=0, size=32, x=40 the u gap is 8.
            return Math.hypot(Math.max(0, Math.max(u - x, x - u - size)),
                    Math.max(0, Math.max(v - z, z - v - size)));
        }
        public List<Tile> children() {
            // Size must be even to split; powers of two from ROOT down to MIN keep children
            // aligned with parent().
            int h = size / 2;
            return List.of(new Tile(u, v, h), new Tile(u + h, v, h),
                    new Tile(u, v + h, h), new Tile(u + h, v + h, h));
        }
    }

    /**
     * Returns ROOT tiles around the viewer that lie within REACH, nearest first.
     */
    public static List<Tile> roots(double u, double v) {
        var out = new ArrayList<Tile>();
        // floor before floorDiv snaps negative positions down, so u=-1 gives x=-8192 rather than
        // 0.
        long x = Math.floorDiv((long) Math.floor(u), ROOT) * ROOT;
        long z = Math.floorDiv((long) Math.floor(v), ROOT) * ROOT;
        for (int a = -4; a <= 4; a++)
            for (int b = -4; b <= 4; b++) {
                // The cast to long keeps the offset from overflowing int before it is added.
                Tile t = new Tile(x + a * (long) ROOT, z + b * (long) ROOT, ROOT);
                if (t.distance(u, v) <= REACH) out.add(t);
            }
        out.sort(Comparator.comparingDouble(t -> t.distance(u, v)));
        return out;
    }

    /** Splits a tile when it is closer than twice its size. */
    public static boolean refine(Tile t, double u, double v) {
        // A 1024 tile is split while the viewer is within 2048 of its footprint.
        return t.size > MIN && t.distance(u, v) < t.size * 2.0;
    }

    /**
     * Every tile may be refined; no focus overlay.
     */
    public static List<Tile> requests(double u, double v, Set<Tile> ready) {
        return requests(u, v, ready, tile -> true);
    }

    /** Only tiles accepted by {@code refineVisible} are split further. */
    public static List<Tile> requests(double u, double v, Set<Tile> ready,
            Predicate<Tile> refineVisible) {
        return requests(u, v, ready, refineVisible, null);
    }

    /** {@link #requests(double, double, Set, Predicate)} plus a focus overlay. */
    public static List<Tile> requests(double u, double v, Set<Tile> ready,
            Predicate<Tile> refineVisible, Focus focus) {
        var out = new ArrayList<Tile>();
        for (Tile t : roots(u, v)) request(t, u, v, ready, out, refineVisible, focus);
        // Focused tiles come first, then nearby tiles, then the rest by distance.
        out.sort(Comparator
                .comparingDouble((Tile t) -> focus != null && t.distance(focus.u(), focus.v()) < focus.radius()
                        ? -200000.0 + t.size() : 0)
                .thenComparingDouble(t -> (!(t.distance(u, v) < 1024)
                        && (!ready.contains(parent(t)) || !(parent(t).distance(u, v) < 1024)))
                        ? (ready.contains(parent(t)) ? t.distance(u, v) * 0.06 + t.size() * 0.06
                                                    : t.distance(u, v) * 0.00001)
                        : -100000.0 + t.size() + t.distance(u, v) * .01));
        return out;
    }

    /** The aligned tile of twice the size that contains this tile. */
    public static Tile parent(Tile t) {
        int s = t.size * 2;
        return new Tile(Math.floorDiv(t.u, s) * s, Math.floorDiv(t.v, s) * s, s);
    }

    /**
     * Every fourth request takes the farthest unrequested root tile; otherwise the
     * first unrequested tile of the plan.
     */
    public static Tile nextRequest(List<Tile> plan, Set<Tile> requested, double u, double v, int ordinal) {
        // Ordinals 3, 7, 11 ... take the far root so distant coverage keeps loading; if none is
        // left, fall back to the plan order.
        if ((ordinal & 3) == 3) {
            var far = plan.stream()
                    .filter(t -> t.size() == ROOT && !requested.contains(t))
                    .max(Comparator.comparingDouble(t -> t.distance(u, v)));
            if (far.isPresent()) return far.get();
        }
        // Null when every tile in the plan has already been requested.
        return plan.stream().filter(t -> !requested.contains(t)).findFirst().orElse(null);
    }

    /**
     * Walks ready tiles downward, adding the first missing tile on each path to out.
     */
    private static void request(Tile t, double u, double v, Set<Tile> ready,
            List<Tile> out, Predicate<Tile> refineVisible, Focus focus) {
        // A missing tile is requested itself; nothing below it is considered until it is ready.
        if (!ready.contains(t)) { out.add(t); return; }
        // Splits when either the distance rule or the focus asks for more detail.
        if (!refine(t, u, v) && !(focus != null && focus.refine(t))) return;
        if (!refineVisible.test(t)) return;
        List<Tile> children = t.children();
        // Missing children are all requested together and recursion stops here, so a level never
        // descends past a partly loaded set of four.
        if (!ready.containsAll(children)) {
            // Descend only once all four children are ready.
            for (Tile child : children) if (!ready.contains(child)) out.add(child);
            return;
        }
        for (Tile child : children) request(child, u, v, ready, out, refineVisible, focus);
    }

    /** Highest-detail ready tiles, with ready ancestors as fill-in. */
    public static List<Tile> draw(double u, double v, Set<Tile> ready) {
        return draw(u, v, ready, null);
    }

    public static List<Tile> draw(double u, double v, Set<Tile> ready, Focus focus) {
        var out = new ArrayList<Tile>();
        for (Tile t : roots(u, v)) draw(t, u, v, ready, out, focus);
        return out;
    }

    /**
     * Adds ready tiles that cover the area; a parent stays drawn until all four children are
     * ready, so no gaps appear.
     */
    private static void draw(Tile t, double u, double v, Set<Tile> ready,
            List<Tile> out, Focus focus) {
        // Uses a 4x radius, wider than refine's 2x, so ready detail persists a little past where
        // it is requested.
        if (!ready.contains(t)) return;
        // Draws children within four times the tile size or in focus, when all are ready.
        if (t.size > MIN && (t.distance(u, v) < t.size * 4.0
                || focus != null && focus.refine(t)) && ready.containsAll(t.children()))
            for (Tile c : t.children()) draw(c, u, v, ready, out, focus);
        else out.add(t);
    }

    private HorizonPlan() {}
}
