/*
 * Converts a collision box at a scene-space feet position into the set of 16-block surface pages
 * it touches, and does the same along a straight motion by sampling points on the displacement. at
 * samples a grid through the box, maps each point from scene space through the frame's patch into
 * cube-surface face coordinates, and floors u, v and height by 16. swept joins the results of at
 * across all samples. Both collect into a LinkedHashSet, so duplicates collapse and insertion
 * order is kept.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.LinkedHashSet;
import java.util.Set;

import org.joml.Vector3d;

/** Stable collision volumes, including the moving endpoints during swept motion. */
public final class MovementPages {
    /** Pages are 16 blocks; sampling every 8 blocks cannot skip a page boundary. */
    public static Set<PageKey> swept(HugeSurfaceFrame start, Vector3d feet, Vector3d delta) {
        return swept(start, feet, delta, 0.8, 2.0);
    }
    /**
     * Rejects displacement beyond the local terrain window so it cannot
     * create huge numbers of page keys.
     */
    public static Set<PageKey> swept(HugeSurfaceFrame start, Vector3d feet, Vector3d delta,
                                     double width, double height) {
        if (!feet.isFinite() || !delta.isFinite()) throw new IllegalArgumentException("Nonfinite movement");
        var pages = new LinkedHashSet<PageKey>();
        // One sample per started 8 blocks of displacement, at least one; i runs from 0 to samples
        // inclusive, so both endpoints are covered. A 20-block delta gives 3 samples at fractions
        // 0, 1/3, 2/3 and 1, about 6.7 blocks apart.
        int samples = Math.max(1, (int) Math.ceil(delta.length() / 8));
        // More than 1024 samples means a displacement longer than 8192 blocks, which is refused.
        if (samples > 1024) throw new IllegalArgumentException("Movement exceeds the local terrain window");
        for (int i = 0; i <= samples; i++) {
            // A fresh vector is built each step so delta and feet are never mutated.
            Vector3d offset = new Vector3d(delta).mul((double) i / samples);
            pages.addAll(at(start, offset.add(feet), width, height));
        }
        return pages;
    }

    public static Set<PageKey> at(HugeSurfaceFrame frame, Vector3d feet) {
        return at(frame, feet, 0.8, 2.0);
    }
    public static Set<PageKey> at(HugeSurfaceFrame frame, Vector3d feet, double width, double height) {
        // Width and height must be finite, positive and at most 64.
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0
                || width > 64 || height > 64) {
            throw new IllegalArgumentException("Invalid collision volume");
        }
        var pages = new LinkedHashSet<PageKey>();
        CubeSurface surface = frame.patch().surface();
        // The volume spans the surrounding face boundary, not one clamped page.
        int horizontal = Math.max(2, (int) Math.ceil(width / 8));
        int vertical = Math.max(2, (int) Math.ceil((height + 0.2) / 8));
        for (int dx = 0; dx <= horizontal; dx++) {
            for (int dy = 0; dy <= vertical; dy++) {
                for (int dz = 0; dz <= horizontal; dz++) {
                    double x = -width * 0.5 + width * dx / horizontal;
                    // Vertical samples start 0.2 below the feet and reach height above them;
                    // horizontal samples span the width centred on the feet.
                    double y = -0.2 + (height + 0.2) * dy / vertical;
                    double z = -width * 0.5 + width * dz / horizontal;
                    // Feet are converted from scene to local coordinates, the offset is added, and
                    // the point goes through body coordinates to a face point, so each sample gets
                    // its own face.
                    CubeSurface.Point point = surface.fromBody(frame.patch()
                            .toBody(frame.sceneToLocal(feet).add(x, y, z)));
                    // Page indices use floor of coordinate / 16, so negative values round down: u
                    // -0.5 is page -1, not 0.
                    pages.add(new PageKey(surface.body(), point.face(),
                            (long) Math.floor(point.u() / 16.0),
                            (long) Math.floor(point.v() / 16.0),
                            (long) Math.floor(point.height() / 16.0)));
                }
            }
        }
        return pages;
    }

    private MovementPages() {}
}
