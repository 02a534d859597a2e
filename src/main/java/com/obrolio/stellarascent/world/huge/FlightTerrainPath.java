package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joml.Vector3d;

/**
 * Terrain pages along a flight path, so collision is resident before a fast flyer reaches it.
 * Positions and steps are in scene space; pages come back nearest first.
 */
public final class FlightTerrainPath {
    /** The path looks this many ticks ahead of the current step. */
    private static final double LOOKAHEAD_TICKS = 10.0;
    /** Never less than this many blocks ahead, so slow flight still loads the next page. */
    private static final double MIN_AHEAD = 8.0;
    /** Samples along the path are at most this far apart, half a page. */
    private static final double SAMPLE = 8.0;

    /** The stretch of path to prepare for one tick's step. */
    public static Vector3d ahead(Vector3d delta) {
        double length = delta.length();
        if (length < 1.0E-9) return new Vector3d();
        // A step of length 0.5 gives 5 blocks, raised to 8. A step of 3 gives 30.
        return new Vector3d(delta).normalize(Math.max(MIN_AHEAD, length * LOOKAHEAD_TICKS));
    }

    /**
     * Pages touched by a box of the given width and height swept from start along ahead. The page
     * under the start comes first; columns off the finite face are skipped.
     */
    public static Set<PageKey> corridor(HugeSurfaceFrame frame, Vector3d start, Vector3d ahead, double width, double height) {
        CubeSurface surface = frame.patch().surface();
        // At least one step. An ahead of 30 gives ceil(3.75) = 4 steps, sampled at 0, 7.5, 15,
        // 22.5 and 30.
        int steps = Math.max(1, (int) Math.ceil(ahead.length() / SAMPLE));
        record Hit(PageKey key, double distance) {}
        List<Hit> hits = new ArrayList<>();
        double half = width * 0.5;
        for (int i = 0; i <= steps; i++) {
            Vector3d centre = new Vector3d(ahead).mul((double) i / steps).add(start);
            // 27 points per sample: three across, three from feet to top, and three deep.
            for (double dx : new double[] {-half, 0.0, half})
                for (double dy : new double[] {0.0, height * 0.5, height})
                    for (double dz : new double[] {-half, 0.0, half}) {
                        CubeSurface.Point point = surface.fromBody(frame.sceneToBody(new Vector3d(centre).add(dx, dy, dz)));
                        // floor sends negative coordinates to the lower column: -0.5 becomes
                        // column -1.
                        long u = (long) Math.floor(point.u()), v = (long) Math.floor(point.v());
                        if (!surface.containsColumn(u, v)) continue;
                        // Distance is measured along the path from start, so i = 0 hits come
                        // first.
                        hits.add(new Hit(surface.page(point.face(), u, v, (long) Math.floor(point.height())),
                                new Vector3d(ahead).mul((double) i / steps).length()));
                    }
        }
        // List.sort is stable, and the LinkedHashSet keeps each page at its first, nearest
        // position.
        hits.sort(Comparator.comparingDouble(Hit::distance));
        LinkedHashSet<PageKey> pages = new LinkedHashSet<>();
        for (Hit hit : hits) pages.add(hit.key());
        return pages;
    }

    private FlightTerrainPath() {}
}
