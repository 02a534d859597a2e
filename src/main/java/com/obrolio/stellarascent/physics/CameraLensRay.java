package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * One optical sensor ray expressed both in cosmic and in scene coordinates, with its start points
 * offset along the ray in each frame.
 */
public record CameraLensRay(Vector3d observer, Vector3d cosmic, Vector3d scene, Vector3d lens) {
    public static CameraLensRay create(final Vector3dc sceneOrigin, final Vector3dc cosmicOrigin,
                                       final Quaterniondc sceneToCosmic, final Quaterniondc opticalCosmic,
                                       final double units) {
        // Units must be finite and positive because they scale the cosmic offset.
        if (!Double.isFinite(units) || units <= 0) throw new IllegalArgumentException("Camera units");
        // The optical forward is -Z, as in the camera convention.
        final Vector3d cosmicRay = opticalCosmic.transform(new Vector3d(0, 0, -1)).normalize();
        // sceneToCosmic is a rigid rotation; its conjugate is the exact inverse for a unit ray.
        final Vector3d sceneRay = new Quaterniond(sceneToCosmic).conjugate().transform(new Vector3d(cosmicRay));
        // The cosmic start is scaled by the camera units; the scene start is not.
        final Vector3d observer = new Vector3d(cosmicOrigin).fma(.4 * units, cosmicRay);
        // Both starts sit 0.4 along the ray, in cosmic units and in scene blocks respectively.
        final Vector3d lens = new Vector3d(sceneOrigin).fma(.4, sceneRay);
        return new CameraLensRay(observer, cosmicRay, sceneRay, lens);
    }
}
