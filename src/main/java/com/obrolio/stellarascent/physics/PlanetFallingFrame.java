/*
 * Helpers that give a falling block's gravity direction and foot position in a planet frame.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.PhysicalCube;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PlanetFallingFrame {
    /**
     * Embedded entities keep the face-local direction. Others have it rotated by the pose
     * orientation and snapped to the nearest axis, so DOWN under a 90° turn about +X becomes
     * NORTH.
     */
    public static Direction down(Vec3 plotLocal, boolean grandfathered, Pose3dc pose) {
        Direction down = PhysicalCube.faceLocal(plotLocal.x, plotLocal.y, plotLocal.z).gravity();
        if (grandfathered) return down;
        Vector3d rotated = pose.orientation().transform(new Vector3d(
            down.getStepX(), down.getStepY(), down.getStepZ()));
        return Direction.getNearest(rotated.x, rotated.y, rotated.z);
    }

    public static Vec3 feet(Vec3 centerInFrame, Direction down, double height) {
        return centerInFrame.add(down.getStepX() * height / 2.0,
            down.getStepY() * height / 2.0, down.getStepZ() * height / 2.0);
    }

    private PlanetFallingFrame() {}
}
