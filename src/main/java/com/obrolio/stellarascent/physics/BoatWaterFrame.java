/*
 * Finds a streamed-surface sub-level under a boat that is not itself inside a sub-level, and keeps
 * that body with a pose. Points, velocities and boxes are then converted between scene space and
 * the body's local space through that pose. find returns null when no body qualifies.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.NativeSceneIsolation;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A pose snapshot of a streamed surface sub-level that a boat outside any sub-level is floating on.
 */
public record BoatWaterFrame(SubLevel body, Pose3d pose) {
    public static BoatWaterFrame find(Boat boat) {
        if (Sable.HELPER.getContaining(boat) != null) return null;
        final var container = SubLevelContainer.getContainer((Level) boat.level());
        if (container == null) return null;
        final var tracked = Sable.HELPER.getTrackingSubLevel(boat);
        // Prefer the sub-level already tracking the boat, then any other accepted surface.
        if (accepts(boat, tracked))
            return new BoatWaterFrame(tracked, new Pose3d(tracked.logicalPose()));
        // Every other sub-level in the container is scanned, and the first accepted one wins, so
        // the order of getAllSubLevels settles ties.
        for (SubLevel body : container.getAllSubLevels())
            if (body != tracked && accepts(boat, body))
                return new BoatWaterFrame(body, new Pose3d(body.logicalPose()));
        return null;
    }

    private static boolean accepts(Boat boat, SubLevel body) {
        if (body == null || body.isRemoved() || body.getName() == null ||
                !body.getName().startsWith("Stellar Ascent streamed surface ")
                || !NativeSceneIsolation.allows(boat, body)) return false;
        // The boat's position is moved into the body's local space. It must lie inside the plot's
        // bounds grown by 2 on every side, so a boat just past the edge still counts.
        final Vec3 local = body.logicalPose().transformPositionInverse(boat.position());
        return body.getPlot().getBoundingBox().toAABB().inflate(2).contains(local);
    }

    public Vec3 local(Vec3 point) {
        return pose.transformPositionInverse(point);
    }

    public Vec3 scene(Vec3 point) {
        return pose.transformPosition(point);
    }

    public Vec3 localVelocity(Vec3 sceneVelocity) {
        // A velocity is a direction, so only the inverse rotation applies, with no translation.
        // conjugate writes into a new quaternion and leaves the pose untouched; for a unit
        // orientation it equals the inverse.
        final Vector3d diff = pose.orientation().conjugate(new Quaterniond())
                .transform(new Vector3d(sceneVelocity.x, sceneVelocity.y, sceneVelocity.z));
        return new Vec3(diff.x, diff.y, diff.z);
    }

    public Vec3 sceneVelocity(Vec3 localVelocity) {
        // Rotates a local velocity back into scene space, the reverse of localVelocity.
        final Vector3d diff = pose.orientation()
                .transform(new Vector3d(localVelocity.x, localVelocity.y, localVelocity.z));
        return new Vec3(diff.x, diff.y, diff.z);
    }

    public AABB bounds(Boat boat) {
        // The local box is centred horizontally on the boat, with its bottom at the boat's feet,
        // and sized by its bounding width and height.
        final Vec3 center = local(boat.position());
        final double half = boat.getBbWidth() * .5;
        return new AABB(center.x - half, center.y, center.z - half,
                center.x + half, center.y + boat.getBbHeight(), center.z + half);
    }

    public AABB sceneBounds(AABB local) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        // A rotated box is no longer axis-aligned, so all eight corners are mapped and the
        // enclosing box is kept. Bits 0, 1 and 2 of i choose max X, Y and Z; for example, i = 5
        // gives (maxX, minY, maxZ).
        for (int i = 0; i < 8; i++) {
            final Vec3 corner = scene(new Vec3(
                    (i & 1) == 0 ? local.minX : local.maxX,
                    (i & 2) == 0 ? local.minY : local.maxY,
                    (i & 4) == 0 ? local.minZ : local.maxZ));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
