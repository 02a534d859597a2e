package com.obrolio.stellarascent.world.huge;

/** Test placement on a cube face: the face center, or 48 blocks inside the face edge. */
public final class FaceTestSite {
    /**
     * Clamped at zero so a face narrower than 48 blocks of half-extent falls back to the center.
     */
    public static CubeSurface.Point on(CubeSurface world, CubeSurface.Face face, boolean finalChamber) {
        double u = finalChamber ? Math.max(0, world.halfExtent() - 48) : 0;
        return new CubeSurface.Point(face, u, 0, 0);
    }

    private FaceTestSite() {}
}
