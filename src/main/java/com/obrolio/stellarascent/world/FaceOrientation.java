/*
 * Each face's basis is a signed permutation of the axes. The entry for a global axis names the
 * local axis it takes its value from (1, 2 or 3 for x, y, z), negated when the entry is negative.
 * For EAST (2,3,1), a local point (1,2,3) maps to global (2,3,1).
 */
package com.obrolio.stellarascent.world;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Axis mapping for each cube face; a negative entry flips that axis. */
public enum FaceOrientation {
    TOP(1,2,3),
    BOTTOM(1,-2,-3),
    EAST(2,3,1),
    WEST(-2,3,-1),
    SOUTH(-1,3,2),
    NORTH(1,3,-2);

    private final int x, y, z;
    FaceOrientation(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    private static double component(int axis, double px, double py, double pz) {
        double p = switch (Math.abs(axis)) {
            case 1 -> px; case 2 -> py; default -> pz;
        };
        return axis < 0 ? -p : p;
    }
    public double x(double px, double py, double pz) { return component(x, px, py, pz); }
    public double y(double px, double py, double pz) { return component(y, px, py, pz); }
    public double z(double px, double py, double pz) { return component(z, px, py, pz); }
    /**
     * The inverse is the dot product of the global vector with the image of each local axis, that
     * is, the transpose; this is exact because a signed permutation is orthogonal.
     */
    public double localX(double gx, double gy, double gz) {
        return x(1,0,0) * gx + y(1,0,0) * gy + z(1,0,0) * gz;
    }
    public double localY(double gx, double gy, double gz) {
        return x(0,1,0) * gx + y(0,1,0) * gy + z(0,1,0) * gz;
    }
    public double localZ(double gx, double gy, double gz) {
        return x(0,0,1) * gx + y(0,0,1) * gy + z(0,0,1) * gz;
    }

    /** The rotation represented by this exact basis. */
    public Quaternionf rotation() {
        // The arguments are column-major, so each column is the image of a local axis. All six
        // bases have determinant +1, so the matrix is the proper rotation that setFromNormalized
        // expects.
        return new Quaternionf().setFromNormalized(new Matrix3f(
                (float) x(1, 0, 0), (float) y(1, 0, 0), (float) z(1, 0, 0),
                (float) x(0, 1, 0), (float) y(0, 1, 0), (float) z(0, 1, 0),
                (float) x(0, 0, 1), (float) y(0, 0, 1), (float) z(0, 0, 1)));
    }
}
