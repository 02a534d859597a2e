/*
 * Chooses how cosmic AU positions scale into scene units per object. Objects whose far edge lies
 * inside 80% of the far plane keep true scale, blocks per AU divided by camera scale; others are
 * placed at SKY_DEPTH with distance and radius shrunk by the same factor so their angular size is
 * unchanged. Helpers scale positions and radii, convert the camera's local offset back into AU,
 * and read the far plane from a perspective matrix.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.huge.WorldScale;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Deterministic cosmic-to-visible transform.
 */
public record CelestialProjection(double unitsPerAU, boolean localDepth) {
    public static final double SKY_DEPTH = 128;

    /** Projection that places an object at the fixed sky depth. */
    public static CelestialProjection background(double relativeLengthAU) {
        if (relativeLengthAU <= 0 || !Double.isFinite(relativeLengthAU)) {
            throw new IllegalArgumentException("Invalid celestial distance");
        }
        // Every length shrinks by SKY_DEPTH/distance, so the object lands at depth 128 with its
        // angular size kept.
        return new CelestialProjection(SKY_DEPTH / relativeLengthAU, false);
    }

    public static CelestialProjection of(
            double distanceAU, double radiusAU, double cameraScale,
            double farPlane) {
        // Default blocks-per-AU factor for callers without a WorldScale.
        return inUnits(distanceAU, radiusAU, cameraScale, farPlane, 4.508364648312666e6);
    }

    public static CelestialProjection of(
            double distanceAU, double radiusAU, double cameraScale,
            double farPlane, com.obrolio.stellarascent.world.huge.WorldScale units) {
        return inUnits(distanceAU, radiusAU, cameraScale, farPlane, units.blocksPerAU());
    }

    /** True scale when the body fits well inside the far plane, otherwise sky depth. */
    private static CelestialProjection inUnits(
            double distanceAU, double radiusAU, double cameraScale,
            double farPlane, double blocksPerAU) {
        if (distanceAU <= 0 || !Double.isFinite(distanceAU)
                || radiusAU < 0 || !Double.isFinite(radiusAU)
                || cameraScale <= 0 || !Double.isFinite(cameraScale)) {
            throw new IllegalArgumentException("Invalid celestial frame");
        }
        double physical = blocksPerAU / cameraScale;
        // Example: 1 AU away, zero radius, camera scale 1 needs a far plane above about 5.64e6 to
        // keep true scale.
        boolean fits = Double.isFinite(farPlane) && farPlane > 0
                && (distanceAU + radiusAU) * physical < farPlane * 0.8;
        // localDepth records which branch was taken.
        return new CelestialProjection(fits ? physical : SKY_DEPTH / distanceAU,
                fits);
    }

    /** Scales a relative AU position into scene units. */
    public Vec3 center(Vec3 relativeAU) {
        return relativeAU.scale(unitsPerAU);
    }

    public double radius(double radiusAU) {
        return radiusAU * unitsPerAU;
    }

    public double pixelScale(double distanceAU) {
        // Ratio of this scale to the sky-depth scale at the given distance; 1 for a background
        // projection at that distance.
        return unitsPerAU * distanceAU / SKY_DEPTH;
    }

    /** Camera origin expressed in the source's simulation-relative frame. */
    public static Vec3 cameraObserver(
            Vec3 sourceRelativeAU, Vec3 cameraLocalBlocks,
            Quaterniondc renderToSky, double cameraScale) {
        return cameraObserverInUnits(sourceRelativeAU, cameraLocalBlocks,
                renderToSky, cameraScale, 4.508364648312666e6);
    }

    public static Vec3 cameraObserver(
            Vec3 sourceRelativeAU, Vec3 cameraLocalBlocks,
            Quaterniondc renderToSky, double cameraScale,
            com.obrolio.stellarascent.world.huge.WorldScale units) {
        return cameraObserverInUnits(sourceRelativeAU, cameraLocalBlocks,
                renderToSky, cameraScale, units.blocksPerAU());
    }

    private static Vec3 cameraObserverInUnits(
            Vec3 sourceRelativeAU, Vec3 cameraLocalBlocks,
            Quaterniondc renderToSky, double cameraScale,
            double blocksPerAU) {
        Vector3d rotated = new Vector3d(
                cameraLocalBlocks.x, cameraLocalBlocks.y, cameraLocalBlocks.z);
        // For a unit quaternion the conjugate is the inverse, taking the render-frame offset into
        // the sky frame before it is converted from scaled blocks to AU.
        new Quaterniond(renderToSky).conjugate().transform(rotated);
        return sourceRelativeAU.add(
                rotated.x * cameraScale / blocksPerAU,
                rotated.y * cameraScale / blocksPerAU,
                rotated.z * cameraScale / blocksPerAU);
    }

    /** Far plane distance of a perspective matrix, or infinity when it has none. */
    public static double farPlane(double m22, double m32) {
        // For an OpenGL-style matrix, m22 + 1 = −2n/(f−n) and m32 = −2fn/(f−n), so their ratio is
        // f; an infinite far plane makes the denominator zero.
        double denominator = m22 + 1;
        return denominator < 0 && m32 < 0
                ? m32 / denominator : Double.POSITIVE_INFINITY;
    }
}
