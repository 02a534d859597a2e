package com.obrolio.stellarascent.physics;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Geometry for room seals: collision boxes taken from several frames (the level, other sublevels,
 * contraptions) are carried into one frame as eight mapped corners, and a block face counts as
 * sealed when those boxes together cover it.
 */
public final class SealFace {
    /** Samples per face edge; a face is covered when every sample lies inside some box. */
    private static final int SAMPLES = 8;
    /** Slack in blocks, matching the 0.001 inflation that callers give their query boxes. */
    private static final double EPSILON = 1.0E-3;

    private SealFace() {}

    /**
     * Corner i has bit 0 for max x, bit 1 for max y and bit 2 for max z, so corner 0 is the
     * minimum and corners 1, 2 and 4 lie along the box's three edges from it.
     */
    public static Vec3[] corners(AABB box, UnaryOperator<Vec3> map) {
        Vec3[] out = new Vec3[8];
        for (int i = 0; i < 8; i++)
            out[i] = map.apply(new Vec3((i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ));
        return out;
    }

    /**
     * Whether the face of block a toward d is covered by the union of the mapped boxes. The face is
     * sampled at the centres of an 8x8 grid; a gap smaller than one sample cell can be missed.
     */
    public static boolean covered(BlockPos a, Direction d, List<Vec3[]> faces) {
        Direction.Axis axis = d.getAxis();
        // The face plane is at the block's minimum for a negative direction and minimum + 1 for a
        // positive one. For example, a block at x = 4 facing east tests x = 5.
        double plane = axis.choose(a.getX(), a.getY(), a.getZ()) + (d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 : 0.0);
        for (int i = 0; i < SAMPLES; i++)
            for (int j = 0; j < SAMPLES; j++) {
                // Cell centres run from 0.0625 (i = 0) to 0.9375 (i = 7), so the face's own edges
                // are never sampled.
                double u = (i + 0.5) / SAMPLES, v = (j + 0.5) / SAMPLES;
                Vec3 point = switch (axis) {
                    case X -> new Vec3(plane, a.getY() + u, a.getZ() + v);
                    case Y -> new Vec3(a.getX() + u, plane, a.getZ() + v);
                    case Z -> new Vec3(a.getX() + u, a.getY() + v, plane);
                };
                boolean inside = false;
                // One box holding the sample is enough. A single uncovered sample fails the face
                // at once, so an empty list never covers.
                for (Vec3[] box : faces) if (inside(box, point)) { inside = true; break; }
                if (!inside) return false;
            }
        return true;
    }

    /**
     * Solves point - c0 = s·e1 + t·e2 + r·e3 for the box's edge vectors and accepts parameters in
     * [0, 1] widened by EPSILON blocks along each edge. Flat boxes cover nothing.
     */
    private static boolean inside(Vec3[] box, Vec3 point) {
        Vec3 origin = box[0];
        // Edges from corner 0 to corners 1, 2 and 4. They still span the box after any affine map.
        Vec3 e1 = box[1].subtract(origin), e2 = box[2].subtract(origin), e3 = box[4].subtract(origin);
        double det = e1.dot(e2.cross(e3));
        // A near-zero triple product means the mapped box has no volume.
        if (Math.abs(det) < 1.0E-12) return false;
        Vec3 p = point.subtract(origin);
        // Cramer's rule: each parameter replaces one edge with p in the triple product.
        double s = p.dot(e2.cross(e3)) / det;
        double t = e1.dot(p.cross(e3)) / det;
        double r = e1.dot(e2.cross(p)) / det;
        return within(s, e1.length()) && within(t, e2.length()) && within(r, e3.length());
    }

    private static boolean within(double value, double length) {
        // Turns EPSILON blocks into edge-parameter units. For example, a 0.5-block edge gets slack
        // 0.002, and an edge shorter than EPSILON gets slack 1.
        double slack = EPSILON / Math.max(length, EPSILON);
        return value >= -slack && value <= 1.0 + slack;
    }
}
