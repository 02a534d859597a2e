package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.FaceOrientation;
import com.obrolio.stellarascent.world.PhysicalCube;

import net.minecraft.world.phys.Vec3;

/**
 * Cube-radius geometry and surface column lookup for atmospheric entry.
 */
public final class AtmosphericEntry {
    public static final double HANDOFF_RADIUS = 960;
    public static final double DEPARTURE_RADIUS = 1_000;
    public static final double SAFE_RADIUS = 480;

    private AtmosphericEntry() {
    }

    /** Corner distance of the departure cube plus a margin. */
    public static double trackingRadius() {
        // This is the corner of the 1000 cube: 1000 × √3 + 128 ≈ 1860.
        return DEPARTURE_RADIUS * Math.sqrt(3) + 128;
    }

    public record Column(PhysicalCube.Face face, int u, int v) {}

    /** Cube (Chebyshev) radius of a surface-relative point. */
    public static double radius(Vec3 surfaceRelative) {
        // Every point on a cube face has the same radius.
        return Math.max(Math.abs(surfaceRelative.x),
                Math.max(Math.abs(surfaceRelative.y), Math.abs(surfaceRelative.z)));
    }

    /** Preserve direction while pushing a point out to at least the target cube radius. */
    public static Vec3 outside(Vec3 surfaceRelative, double targetRadius) {
        double radius = radius(surfaceRelative);
        // The origin has no direction, so it is placed straight up along +y.
        if (radius < 1.0E-9) {
            return new Vec3(0, targetRadius, 0);
        }
        // Points already at or beyond the target radius are returned unchanged.
        return radius < targetRadius
                ? surfaceRelative.scale(targetRadius / radius) : surfaceRelative;
    }

    /** Face and face-local column, with distant points scaled into the ±190 grid. */
    public static Column column(Vec3 surfaceRelative) {
        PhysicalCube.Face face = PhysicalCube.faceLocal(surfaceRelative.x,
                surfaceRelative.y, surfaceRelative.z);
        // This relies on FaceOrientation being declared in the same order as PhysicalCube.Face.
        var orientation = FaceOrientation.values()[face.ordinal()];
        // Points beyond radius 190 are scaled down onto the grid; for example, radius 380 gives a
        // fit of 0.5.
        double fit = Math.min(1,
                190.0 / Math.max(1, radius(surfaceRelative)));
        // Clamping before the floor keeps columns within -190..190, and only an exact 190 reaches
        // 190.
        int x = (int) Math.floor(Math.clamp(
                orientation.localX(surfaceRelative.x, surfaceRelative.y,
                        surfaceRelative.z) * fit,
                -190.0, 190.0));
        int y = (int) Math.floor(Math.clamp(
                orientation.localZ(surfaceRelative.x, surfaceRelative.y,
                        surfaceRelative.z) * fit,
                -190.0, 190.0));
        return new Column(face, x, y);
    }
}
