/*
 * Converts block directions between a cube face's local frame and the global frame through that
 * face's FaceOrientation basis, and unmap inverts map. Step components are -1, 0 or 1 and stay so
 * under a signed permutation, so the int casts are exact.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.Direction;

public final class FaceTransforms {
    private static final FaceOrientation[] BASES = FaceOrientation.values();

    /**
     * The lookup is by ordinal, so PhysicalCube.Face must declare its faces in FaceOrientation's
     * order: TOP, BOTTOM, EAST, WEST, SOUTH, NORTH.
     */
    public static FaceOrientation basis(PhysicalCube.Face face) {
        return BASES[face.ordinal()];
    }

    public static Direction map(PhysicalCube.Face face, Direction local) {
        FaceOrientation b = basis(face);
        int dx = local.getStepX(), dy = local.getStepY(), dz = local.getStepZ();
        return Direction.fromDelta((int) b.x(dx, dy, dz), (int) b.y(dx, dy, dz), (int) b.z(dx, dy, dz));
    }

    public static Direction unmap(PhysicalCube.Face face, Direction global) {
        FaceOrientation b = basis(face);
        int dx = global.getStepX(), dy = global.getStepY(), dz = global.getStepZ();
        return Direction.fromDelta((int) b.localX(dx, dy, dz),
                (int) b.localY(dx, dy, dz), (int) b.localZ(dx, dy, dz));
    }

    private FaceTransforms() {}
}
