/*
 * Provides static conversions between surface altitude and distance along a face normal, plus the
 * spherical core region at the cube center and the Y offset used in the core dimension.
 */
package com.obrolio.stellarascent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CubeSpace {
    public static final double CORE_RADIUS = 96.0;
    /**
     * Matches CORE_RADIUS through the depth stretch: altitude -96 maps to 1,920 - 96 × 19 = 96,
     * exactly the core boundary.
     */
    public static final double PHYSICAL_DEPTH_TO_CORE = 96.0;
    public static final double CORE_CENTER_Y = 128.0;
    public static final int CORE_FACE_ID = 6;
    public static final ResourceKey<Level> CORE = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("stellarascent", "core"));

    private static final double DEPTH_SCALE = 19.0;
    private CubeSpace() {}

    // Depth below the surface is stretched by DEPTH_SCALE; altitude above it maps one to one.
    public static double normalCoordinate(double altitude) {
        return altitude >= 0.0 ? CubeFace.HALF_SIZE + altitude : CubeFace.HALF_SIZE + altitude * DEPTH_SCALE;
    }

    /**
     * Inverse of normalCoordinate, so 1,730 gives -190 / 19 = -10 and 1,930 gives 10.
     */
    public static double altitudeFromNormal(double normalCoordinate) {
        return normalCoordinate >= CubeFace.HALF_SIZE
                ? normalCoordinate - CubeFace.HALF_SIZE
                : (normalCoordinate - CubeFace.HALF_SIZE) / DEPTH_SCALE;
    }

    public static boolean insideCore(Vec3 point) {
        return point.lengthSqr() <= CORE_RADIUS * CORE_RADIUS;
    }

    /**
     * Virtual Y is measured from the core center, so physical Y 200 becomes 72;
     * corePhysicalPosition reverses this.
     */
    public static Vec3 coreVirtualPosition(double x, double y, double z) {
        return new Vec3(x, y - CORE_CENTER_Y, z);
    }

    public static Vec3 corePhysicalPosition(Vec3 virtual) {
        return new Vec3(virtual.x, CORE_CENTER_Y + virtual.y, virtual.z);
    }
}
