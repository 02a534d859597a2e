package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Line-of-sight blocking by a black hole's shadow in the camera frame. */
public final class BlackHoleOcclusion {
    private BlackHoleOcclusion() {}

    public static boolean blocked(
            Vec3 camera, Vec3 target, double targetRadius, Vec3 hole,
            double horizonRadius) {
        // The target lies entirely inside the horizon.
        if (target.distanceTo(hole) + targetRadius <= horizonRadius) {
            return true;
        }
        // A camera inside the horizon sees nothing.
        if (camera.distanceToSqr(hole) <= horizonRadius * horizonRadius) {
            return true;
        }
        Vec3 ray = target.subtract(camera);
        double distance = ray.length();
        // A camera inside the target is never blocked.
        if (distance <= targetRadius) {
            return false;
        }
        Vec3 direction = ray.scale(1 / distance);

        // The hole must lie between the camera and the near side of the target.
        Vec3 center = hole.subtract(camera);
        double along = center.dot(direction);
        // The strict bounds let a hole level with the camera, or beyond the target's near side,
        // never block.
        if (along <= 0 || along >= distance - targetRadius) {
            return false;
        }
        // Shadow widened to 2.6 horizon radii, shrunk by the target's own size.
        double shadow = horizonRadius * 2.6;
        // Targets wider than 2.6 horizon radii are never blocked.
        double blockedRadius = Math.max(0, shadow - targetRadius);
        Vec3 lateral = center.subtract(direction.scale(along));
        return lateral.lengthSqr() < blockedRadius * blockedRadius;
    }
}
