/*
 * Moves a box with its feet at the bottom centre through velocity times 0.05. It clips Y, then X,
 * then Z, and zeroes each velocity component whose axis was clipped. step sweeps VoxelShapes
 * through Shapes.collide, and stepBoxes follows the same order over plain boxes with its own
 * sweep. control adds bounded thrust to a velocity.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Axis-by-axis box collision for a single tick of cabin-local movement.
 */
public final class CabinCollision {
    public record Step(Vec3 point, Vec3 velocity, boolean grounded) {
    }

    /**
     * Adds up to 0.4 times the command strength (strength capped at 1) along the command
     * direction, and never lifts speed along that direction past 6. For example, with 5.8 already
     * along it and strength 2, only 0.2 is added.
     */
    public static Vec3 control(Vec3 velocity, Vec3 command) {
        final double strength = command.length();
        if (strength < 1e-8) return velocity;
        final Vec3 direction = command.scale(1 / strength);
        final double alignment = velocity.dot(direction);
        final double accelerationBudget = Math.max(0, 6 - alignment);
        return velocity.add(direction.scale(Math.min(accelerationBudget, 0.4 * Math.min(1, strength))));
    }

    public static AABB box(Vec3 feet, double width, double height) {
        return new AABB(
                feet.x - width / 2, feet.y, feet.z - width / 2,
                feet.x + width / 2, feet.y + height, feet.z + width / 2);
    }

    public static Step step(Vec3 feet, Vec3 velocity, double width, double height, List<VoxelShape> shapes) {
        // A box that already overlaps a shape stays in place, stops and is not grounded.
        if (!clear(feet, width, height, shapes)) return new Step(feet, Vec3.ZERO, false);

        AABB body = box(feet, width, height);
        final Vec3 delta = velocity.scale(0.05);
        // Each later axis sweeps the box as already moved, so the Y, X, Z order changes the result
        // at corners.
        final double y = Shapes.collide(Direction.Axis.Y, body, shapes, delta.y);
        body = body.move(0, y, 0);
        final double x = Shapes.collide(Direction.Axis.X, body, shapes, delta.x);
        body = body.move(x, 0, 0);
        final double z = Shapes.collide(Direction.Axis.Z, body, shapes, delta.z);
        final Vec3 next = feet.add(x, y, z);

        // Never move into a pose that overlaps a shape; stay in place and stop instead.
        if (clear(feet, width, height, shapes) && !clear(next, width, height, shapes))
            return new Step(feet, Vec3.ZERO, delta.y < 0);

        // A component is zeroed when its axis was clipped by more than 1e-8. Grounded means the
        // step moved down and Y was clipped. For example, velocity y of -10 gives delta -0.5; a
        // floor 0.2 below yields y of -0.2, so velocity y becomes 0 and the step is grounded.
        return new Step(next,
                new Vec3(Math.abs(x - delta.x) > 1e-8 ? 0 : velocity.x,
                        Math.abs(y - delta.y) > 1e-8 ? 0 : velocity.y,
                        Math.abs(z - delta.z) > 1e-8 ? 0 : velocity.z),
                delta.y < 0 && y != delta.y);
    }

    public static boolean clear(Vec3 feet, double width, double height, List<VoxelShape> shapes) {
        // Shrinking the box by 1e-7 lets one that only touches a face count as clear.
        final AABB body = box(feet, width, height).deflate(1e-7);
        for (VoxelShape shape : shapes)
            for (AABB part : shape.toAabbs())
                if (body.intersects(part)) return false;
        return true;
    }

    static Step stepBoxes(Vec3 feet, Vec3 velocity, double width, double height, List<AABB> boxes) {
        if (!clearBoxes(feet, width, height, boxes)) return new Step(feet, Vec3.ZERO, false);

        AABB body = box(feet, width, height);
        final Vec3 delta = velocity.scale(0.05);
        final double y = collideBoxes(Direction.Axis.Y, body, boxes, delta.y);
        body = body.move(0, y, 0);
        final double x = collideBoxes(Direction.Axis.X, body, boxes, delta.x);
        body = body.move(x, 0, 0);
        final double z = collideBoxes(Direction.Axis.Z, body, boxes, delta.z);
        final Vec3 next = feet.add(x, y, z);
        // If the swept pose still overlaps, the body stays in place and stops, grounded only when
        // it was moving down.
        if (!clearBoxes(next, width, height, boxes)) return new Step(feet, Vec3.ZERO, delta.y < 0);
        return new Step(next,
                new Vec3(Math.abs(x - delta.x) > 1e-8 ? 0 : velocity.x,
                        Math.abs(y - delta.y) > 1e-8 ? 0 : velocity.y,
                        Math.abs(z - delta.z) > 1e-8 ? 0 : velocity.z),
                delta.y < 0 && y != delta.y);
    }

    private static boolean clearBoxes(Vec3 feet, double width, double height, List<AABB> boxes) {
        final AABB body = box(feet, width, height).deflate(1e-7);
        for (AABB part : boxes) if (body.intersects(part)) return false;
        return true;
    }

    private static double collideBoxes(Direction.Axis axis, AABB entity, List<AABB> obstacles, double delta) {
        final Direction.Axis horizontalA = axis == Direction.Axis.X ? Direction.Axis.Y : Direction.Axis.X;
        final Direction.Axis horizontalB = axis == Direction.Axis.Z ? Direction.Axis.Y : Direction.Axis.Z;
        for (AABB obstacle : obstacles) {
            // Before each obstacle is checked, a remaining move under 1e-7 collapses to 0.
            if (Math.abs(delta) < 1e-7) return 0;
            // An obstacle that does not overlap the body by more than 1e-7 on both other axes
            // cannot be hit along this one.
            if (entity.max(horizontalA) - obstacle.min(horizontalA) <= 1e-7 ||
                    obstacle.max(horizontalA) - entity.min(horizontalA) <= 1e-7 ||
                    entity.max(horizontalB) - obstacle.min(horizontalB) <= 1e-7 ||
                    obstacle.max(horizontalB) - entity.min(horizontalB) <= 1e-7) continue;
            if (delta > 0) {
                // Only obstacles ahead shorten the move. With body max 1.0, obstacle min 1.3 and
                // delta 0.5, the move becomes 0.3.
                final double candidate = obstacle.min(axis) - entity.max(axis);
                if (candidate >= -1e-7) delta = Math.min(delta, candidate);
            } else {
                // This mirrors the positive case: an obstacle whose top is at or below the body's
                // bottom caps how far the body can drop.
                final double candidate = obstacle.max(axis) - entity.min(axis);
                if (candidate <= 1e-7) delta = Math.max(delta, candidate);
            }
        }
        return delta;
    }

    private CabinCollision() {
    }
}
