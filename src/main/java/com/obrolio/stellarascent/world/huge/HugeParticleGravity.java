/*
 * Computes the gravity pull on a particle over a huge planet's cube surface, returning a zero
 * vector for a null frame or any non-finite input.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Gravitational acceleration for a particle at a scene position. */
public final class HugeParticleGravity {
    public static Vector3d acceleration(HugeSurfaceFrame frame, Vector3dc scene, double strength, double amount) {
        if (frame == null || !scene.isFinite() || !Double.isFinite(strength) || !Double.isFinite(amount))
            return new Vector3d();
        Vector3d body = frame.sceneToBody(scene);
        CubeSurface surface = frame.patch().surface();
        CubeSurface.Point point = surface.fromBody(body);
        double radius = surface.halfExtent();
        strength = InteriorLayers.gravity(point, radius, strength);
        // Inverse-square above the surface, so a height equal to the radius gives 0.25; below the
        // surface, max keeps the falloff at 1.
        double falloff = Math.pow(radius / Math.max(radius, radius + point.height()), 2);
        // Points down the face's height axis, flipped to point up wherever InteriorLayers.nether
        // holds.
        Vector3d down = point.face().toBody(0.0, InteriorLayers.nether(point.height()) ? 1.0 : -1.0, 0.0);
        return frame.bodyToSceneRotation().transform(new Vector3d(down)).normalize()
                .mul(strength * amount * falloff);
    }

    private HugeParticleGravity() {}
}
