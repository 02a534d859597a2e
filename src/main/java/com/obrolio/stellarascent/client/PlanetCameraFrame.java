/*
 * Computes a render-time eye position for an entity standing on a moving body. Each feet sample is
 * made body-local with its own tick's pose, the two are interpolated there, the result is
 * re-placed with the render pose, and the head offset is added, so the eye stays fixed to the
 * surface between ticks.
 */
package com.obrolio.stellarascent.client;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class PlanetCameraFrame {
    public static Vec3 eye(Vec3 previousFeet, Vec3 feet, Vec3 headOffset,
                           float partialTick, Pose3dc previous, Pose3dc current, Pose3dc render) {
        Vector3d previousLocal = previous.transformPositionInverse(new Vector3d(
                previousFeet.x, previousFeet.y, previousFeet.z));
        Vector3d currentLocal = current.transformPositionInverse(new Vector3d(
                feet.x, feet.y, feet.z));
        Vector3d feetRender = render.transformPosition(previousLocal.lerp(currentLocal, partialTick));
        return new Vec3(feetRender.x + headOffset.x, feetRender.y + headOffset.y, feetRender.z + headOffset.z);
    }

    private PlanetCameraFrame() {}
}
