/*
 * Builds world-space axis-aligned boxes that enclose a rotated player box, and tests them against
 * lists of voxel shapes to check overlap, find the nearest free feet position, validate a rotation
 * with a small shift, and move a floating player one axis at a time. bounds does the corner work,
 * and centered derives the feet from a centre point; clear, nearestClear and rotationClearance all
 * test boxes built through centered. floating sweeps each axis with pathClear, bisects a blocked
 * move, and strips the blocked part of the velocity with contactVelocity. Every method is static
 * and no state is shared.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

public final class PlayerCollisionShape {
    /**
     * Narrow players are widened to at least 0.9: a width of 0.6 becomes 0.9, while 1.2 stays 1.2.
     */
    public static double width(double horizontal) {
        return Math.max(horizontal, 0.9);
    }

    /**
     * Rotates the eight corners of a box spanning the width on local x and z around the feet and
     * running from 0 to height on local up, takes the per-axis minimum and maximum, and offsets
     * them by feet. With identity orientation, width 0.6 and height 1.8, the result spans ±0.45
     * horizontally and 0 to 1.8 upward.
     */
    public static AABB bounds(Vec3 feet, double width, double height, Quaterniondc orientation) {
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
        Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
        double w = width(width);
        // Bit 0 picks the x side, bit 1 the bottom or top, and bit 2 the z side, so i from 0 to 7
        // visits each corner once.
        for (int i = 0; i < 8; i++) {
            var local = new Vector3d((i & 1) == 0 ? -w * .5 : w * .5, (i & 2) == 0 ? 0 : height,
                (i & 4) == 0 ? -w * .5 : w * .5);
            Vector3d rotated = orientation.transform(local);
            min.min(rotated);
            max.max(rotated);
        }
        return new AABB(feet.x + min.x, feet.y + min.y, feet.z + min.z,
            feet.x + max.x, feet.y + max.y, feet.z + max.z);
    }

    /**
     * Steps back from the centre along the rotated local up axis by half the height to get the
     * feet, so the box is centred on centre whatever the orientation.
     */
    public static AABB centered(Vec3 centre, double width, double height, Quaterniondc orientation) {
        Vector3d offset = orientation.transform(new Vector3d(0, height * .5, 0));
        return bounds(centre.subtract(offset.x, offset.y, offset.z), width, height, orientation);
    }

    public static boolean clear(AABB shape, List<VoxelShape> shapes) {
        for (VoxelShape s : shapes) {
            for (AABB collision : s.toAabbs()) {
                // Shrinking by 1e-6 lets a box that only touches a collision face count as clear.
                if (shape.deflate(1.0E-6).intersects(collision)) return false;
            }
        }
        return true;
    }

    public static Vec3 nearestClear(Vec3 feet, double width, double height,
                                    Direction gravity, List<VoxelShape> shapes) {
        return nearestClear(feet, width, height, GravityCollisionFrame.orientation(gravity), shapes);
    }

    public static Vec3 nearestClear(Vec3 feet, double width, double height,
                                    Quaterniondc orientation, List<VoxelShape> shapes) {
        Vector3d centreOffset = orientation.transform(new Vector3d(0, height * .5, 0));
        return nearestClear(feet, width, height,
            new Vec3(centreOffset.x, centreOffset.y, centreOffset.z), orientation, shapes);
    }

    /**
     * centreOffset is added to each candidate feet position to get the centre passed to centered.
     */
    public static Vec3 nearestClear(Vec3 feet, double width, double height, Vec3 centreOffset,
                                    Quaterniondc orientation, List<VoxelShape> shapes) {
        // Searches a fixed grid of offsets for the closest position whose box is free.
        double[] offsets = {0, .125, -.125, .25, -.25, .5, -.5, .75, -.75, 1, -1, 1.5, -1.5, 2, -2};
        Vec3 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double x : offsets) for (double y : offsets) for (double z : offsets) {
            double distance = x * x + y * y + z * z;
            // Skips offsets no closer than the best found so far, which saves their box tests. On
            // ties the earlier offset in the array wins, so the zero offset is tried first.
            if (distance >= bestDistance) continue;
            Vec3 candidate = feet.add(x, y, z);
            Vec3 centre = candidate.add(centreOffset);
            if (clear(centered(centre, width, height, orientation), shapes)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        // Null when none of the 15^3 = 3375 offsets, reaching up to 2 blocks on each axis, gives a
        // clear box.
        return best;
    }

    /**
     * Starts from a centre that must already be clear, then pushes the box rotated to
     * orientationAfter out of each overlapping collision box along the shortest of six axis moves,
     * for up to 16 passes. It fails once the total shift exceeds 0.3 blocks (squared 0.09). After
     * a pass with no overlap, it checks 16 slerp steps with the shift scaled in proportion, so the
     * turn itself is also clear.
     */
    public static Vec3 rotationClearance(Vec3 centreBefore, double width, double height,
                                         Quaterniondc orientationBefore,
                                         Quaterniondc orientationAfter,
                                         List<VoxelShape> shapes) {
        if (!clear(centered(centreBefore, width, height, orientationBefore), shapes)) return null;
        // The absolute dot product treats q and -q as the same rotation, and min(1) keeps acos
        // defined when rounding pushes the dot slightly above 1.
        double angle = 2 * Math.acos(Math.min(1, Math.abs(
            new Quaterniond(orientationBefore).dot(orientationAfter))));
        // The margin grows with the box size and the square of the angle. For height 1.8, width
        // 0.9 and a quarter turn (about 1.571 rad) it is about 0.5 × 2.7 × 2.467 ≈ 3.33, far
        // beyond the 0.3 limit.
        double skin = 1.0E-5 + .5 * (height + width) * angle * angle;
        Vec3 correction = Vec3.ZERO;
        for (int iteration = 0; iteration < 16; iteration++) {
            AABB shape = centered(centreBefore.add(correction), width, height, orientationAfter);
            boolean resolved = true;
            for (VoxelShape voxels : shapes) for (AABB collision : voxels.toAabbs()) {
                if (shape.deflate(1.0E-6).intersects(collision)) {
                    resolved = false;
                    Vec3[] choices = {
                        new Vec3(collision.minX - shape.maxX - skin, 0, 0),
                        new Vec3(collision.maxX - shape.minX + skin, 0, 0),
                        new Vec3(0, collision.minY - shape.maxY - skin, 0),
                        new Vec3(0, collision.maxY - shape.minY + skin, 0),
                        new Vec3(0, 0, collision.minZ - shape.maxZ - skin),
                        new Vec3(0, 0, collision.maxZ - shape.minZ + skin)
                    };
                    Vec3 minimum = choices[0];
                    for (Vec3 choice : choices) if (choice.lengthSqr() < minimum.lengthSqr()) minimum = choice;
                    correction = correction.add(minimum);
                    // The box moves at once, so later collision boxes in the same pass are tested
                    // against the shifted box.
                    shape = shape.move(minimum);
                }
            }
            if (correction.lengthSqr() > .09) return null;
            if (resolved) {
                for (int step = 1; step <= 16; step++) {
                    double amount = step / 16.0;
                    var interpolated = new Quaterniond(orientationBefore).slerp(orientationAfter, amount);
                    if (!clear(centered(centreBefore.add(correction.scale(amount)), width, height, interpolated), shapes)) {
                        return null;
                    }
                }
                return correction;
            }
        }
        return null;
    }

    /**
     * Moves by velocity scaled by 0.05, taking x, then y, then z, so each axis starts where the
     * earlier ones ended. The centre is the feet shifted half the height against gravity. An
     * already overlapping start returns the feet unchanged with zero velocity.
     */
    public static CabinCollision.Step floating(Vec3 feet, Vec3 velocity, double width, double height,
                                               Direction gravity, Quaterniondc orientation,
                                               List<VoxelShape> shapes) {
        Vec3 centre = feet.add(Vec3.atLowerCornerOf(gravity.getOpposite().getNormal()).scale(height * .5));
        AABB collision = centered(centre, width, height, orientation);
        Vec3 position = Vec3.ZERO;
        Vec3 remaining = velocity;
        if (!clear(collision, shapes)) return new CabinCollision.Step(feet, Vec3.ZERO, false);
        Vec3 delta = remaining.scale(.05);
        for (Vec3 axis : new Vec3[]{new Vec3(delta.x, 0, 0), new Vec3(0, delta.y, 0), new Vec3(0, 0, delta.z)}) {
            if (axis.lengthSqr() < 1.0E-12) continue;
            if (!pathClear(centre.add(position), axis, width, height, orientation, shapes)) {
                double amount = 0;
                double upper = 1;
                // Bisects 32 times for the largest clear fraction of this axis move; amount only
                // ever takes values that passed pathClear. If only 0.4 of the move is free, amount
                // converges to about 0.4.
                for (int iteration = 0; iteration < 32; iteration++) {
                    double middle = .5 * (amount + upper);
                    if (pathClear(centre.add(position), axis.scale(middle), width, height, orientation, shapes)) amount = middle;
                    else upper = middle;
                }
                Vec3 allowed = axis.scale(amount);
                position = position.add(allowed);
                remaining = contactVelocity(remaining, axis, allowed);
            } else position = position.add(axis);
        }
        return new CabinCollision.Step(feet.add(position), remaining, false);
    }

    /**
     * Tests the box enclosing the start and end boxes. floating moves along one world axis at a
     * time, so this box is exactly the volume the moving box sweeps.
     */
    private static boolean pathClear(Vec3 centre, Vec3 delta, double width, double height,
                                     Quaterniondc orientation, List<VoxelShape> shapes) {
        AABB start = centered(centre, width, height, orientation);
        AABB end = centered(centre.add(delta), width, height, orientation);
        AABB swept = new AABB(Math.min(start.minX, end.minX), Math.min(start.minY, end.minY), Math.min(start.minZ, end.minZ),
            Math.max(start.maxX, end.maxX), Math.max(start.maxY, end.maxY), Math.max(start.maxZ, end.maxZ));
        for (VoxelShape shape : shapes) for (AABB box : shape.toAabbs()) if (swept.intersects(box)) return false;
        return true;
    }

    /**
     * Removes only the velocity component pointing into the blocked direction. For requested
     * (0,-0.1,0) and allowed (0,-0.04,0), the normal is (0,-1,0); a velocity of (2,-3,0) has
     * inward 3, so the result is (2,0,0).
     */
    public static Vec3 contactVelocity(Vec3 velocity, Vec3 requested, Vec3 allowed) {
        Vec3 blocked = requested.subtract(allowed);
        if (blocked.lengthSqr() < 1.0E-12) return velocity;
        Vec3 normal = blocked.normalize();
        double inward = velocity.dot(normal);
        return inward > 0 ? velocity.subtract(normal.scale(inward)) : velocity;
    }

    private PlayerCollisionShape() {}
}
