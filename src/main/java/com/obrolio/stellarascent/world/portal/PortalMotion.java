package com.obrolio.stellarascent.world.portal;

import net.minecraft.world.phys.Vec3;

/** Pure portal-frame math. */
public final class PortalMotion {
    /**
     * right and up are taken as orthonormal; the normal is right × up, so local z is the depth
     * through the opening.
     */
    public record Frame(Vec3 center, Vec3 right, Vec3 up) {
        public Vec3 local(Vec3 point) {
            Vec3 relative = point.subtract(center);
            return new Vec3(relative.dot(right), relative.dot(up), relative.dot(right.cross(up)));
        }

        public Vec3 direction(Vec3 vector) {
            return right.scale(vector.x).add(up.scale(vector.y)).add(right.cross(up).scale(vector.z));
        }

        public Vec3 point(Vec3 local) {
            return center.add(direction(local));
        }
    }

    /** Displacement relative to a moving frame, expressed in the current frame. */
    public static Vec3 relativeMotion(Frame launchFrame, Frame currentFrame, Vec3 launchPoint, Vec3 currentPoint) {
        Vec3 launchLocal = launchFrame.local(launchPoint), currentLocal = currentFrame.local(currentPoint);
        // Gives the change in the point's frame-local position, turned into world directions by
        // the current frame.
        return currentFrame.direction(currentLocal.subtract(launchLocal));
    }

    /** Converts a point fixed in the launch frame into its current global position. */
    public static Vec3 carry(Frame launchFrame, Frame currentFrame, Vec3 launchPoint) {
        return currentFrame.point(launchFrame.local(launchPoint));
    }

    /** Whether the segment from start to end passes through the framed portal opening. */
    public static boolean crosses(Vec3 start, Vec3 end, Vec3 center, Vec3 right, Vec3 up, int widthBlocks, int heightBlocks) {
        Vec3 normal = right.cross(up);
        double from = start.subtract(center).dot(normal), to = end.subtract(center).dot(normal);
        // Both ends on the same side, a segment lying in the plane, or a start exactly on the
        // plane count as no crossing.
        if (from * to > 0.0D || Math.abs(from - to) < 1.0E-8 || Math.abs(from) < 1.0E-8) return false;
        double t = from / (from - to);
        if (t < 0.0D || t > 1.0D) return false;
        Vec3 local = start.lerp(end, t).subtract(center);
        // Half-extents hold from the center, so a 2-wide portal takes hits with |local x| < 1.
        return Math.abs(local.dot(right)) < widthBlocks * 0.5D && Math.abs(local.dot(up)) < heightBlocks * 0.5D;
    }

    private PortalMotion() {}
}
