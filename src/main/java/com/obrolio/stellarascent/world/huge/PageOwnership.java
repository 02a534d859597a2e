/*
 * Decides which voxels of a 16-cube page belong to the page's own cube face. The constructor
 * precomputes a whole-page shortcut, and owns either returns that shortcut or tests the voxel's
 * column and its body-space centre against the dominant face.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/** Exact ownership for the outer shell in a radial 16^3 column segment. */
public final class PageOwnership {
    private final CubeSurface surface; private final PageKey key; private final boolean entire;
    public PageOwnership(CubeSurface surface, PageKey key) {
        if (surface.body() != key.body()) throw new IllegalArgumentException("Foreign body page");
        this.surface = surface; this.key = key; long u = key.minU(), v = key.minV(); double up = surface.halfExtent() + key.minHeight() + 0.5;
        // The shortcut needs both corner columns on the surface, and the bottom layer's height
        // must exceed every column centre's |u| and |v|; for example, minU=-8 gives centres -7.5
        // to 7.5, so that bound is 7.5.
        entire = surface.containsColumn(u, v) && surface.containsColumn(u + 15, v + 15)
            && up > Math.max(Math.max(Math.abs(u + 0.5), Math.abs(u + 15.5)), Math.max(Math.abs(v + 0.5), Math.abs(v + 15.5)));
    }
    public boolean entire() { return entire; }
    public boolean owns(int x, int y, int z) {
        // OR-ing the three indices leaves the sign bit set if any of them is negative.
        if ((x | y | z) < 0 || x > 15 || y > 15 || z > 15) throw new IllegalArgumentException("Voxel outside page");
        if (entire) return true;
        // x and z step along u and v, and y steps outward in height.
        long u = key.minU() + x, v = key.minV() + z; if (!surface.containsColumn(u, v)) return false;
        Vector3d center = key.face().toBody(u + 0.5, surface.halfExtent() + key.minHeight() + y + 0.5, v + 0.5);
        return CubeSurface.Face.dominant(center) == key.face();
    }
    private PageOwnership() { throw new AssertionError(); }
}
