/*
 * Defines six cube faces, each with an id, a legacy dimension key, an X offset that places its
 * area in the overworld, and an axis basis (u, normal, v). Overworld coordinates become face-local
 * ones by subtracting the face's anchor X. Local coordinates become cube-space points or
 * directions through the basis, and CubeSpace maps altitude to distance along the normal. Static
 * lookups pick a face from a dimension, an overworld X, an id or a direction.
 */
package com.obrolio.stellarascent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public enum CubeFace {
    /**
     * Each basis is three perpendicular unit axis vectors with u × normal = v, so
     * fromCubeDirection exactly undoes toCubeDirection. Ids equal declaration order, which byId
     * relies on.
     */
    TOP(0, Level.OVERWORLD, 0.0, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, 0.0, 1.0)),
    BOTTOM(1, key("bottom"), 1_000_000.0, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, -1.0, 0.0), new Vec3(0.0, 0.0, -1.0)),
    EAST(2, key("east"), 2_000_000.0, new Vec3(0.0, -1.0, 0.0), new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0)),
    WEST(3, key("west"), 3_000_000.0, new Vec3(0.0, 1.0, 0.0), new Vec3(-1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0)),
    SOUTH(4, key("south"), 4_000_000.0, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0), new Vec3(0.0, -1.0, 0.0)),
    NORTH(5, key("north"), 5_000_000.0, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, -1.0), new Vec3(0.0, 1.0, 0.0));

    /**
     * Distance from the cube center to each face's surface plane along its normal;
     * cubeSurfacePoint places every local point at this distance.
     */
    public static final double HALF_SIZE = 1_920.0;
    public static final double EDGE_INSET = 6.0;

    private final int id;
    private final ResourceKey<Level> legacyDimension;
    private final double anchorX;
    private final Vec3 u;
    private final Vec3 normal;
    private final Vec3 v;

    CubeFace(int id, ResourceKey<Level> legacyDimension, double anchorX, Vec3 u, Vec3 normal, Vec3 v) {
        this.id = id;
        this.legacyDimension = legacyDimension;
        this.anchorX = anchorX;
        this.u = u;
        this.normal = normal;
        this.v = v;
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("stellarascent", path));
    }

    public int id() { return this.id; }
    public ResourceKey<Level> dimension() { return Level.OVERWORLD; }
    public ResourceKey<Level> legacyDimension() { return this.legacyDimension; }
    /**
     * Only X is shifted, so overworld X 2,000,100 is local X 100 on EAST, while Z passes through
     * unchanged.
     */
    public double localX(double physicalX) { return physicalX - this.anchorX; }
    public double localZ(double physicalZ) { return physicalZ; }
    public double physicalX(double localX) { return this.anchorX + localX; }
    public double physicalZ(double localZ) { return localZ; }

    public Vec3 cubeSurfacePoint(double localX, double localZ) {
        return this.u.scale(localX).add(this.normal.scale(HALF_SIZE)).add(this.v.scale(localZ));
    }

    public Vec3 cubePosition(double localX, double altitude, double localZ) {
        return this.u.scale(localX).add(this.normal.scale(CubeSpace.normalCoordinate(altitude))).add(this.v.scale(localZ));
    }

    public Vec3 toCubeDirection(Vec3 localDirection) {
        return u.scale(localDirection.x).add(normal.scale(localDirection.y)).add(v.scale(localDirection.z));
    }

    /**
     * Dot products with the three basis vectors give the local components; this inverts
     * toCubeDirection because the basis is orthonormal.
     */
    public Vec3 fromCubeDirection(Vec3 cubeDirection) {
        return new Vec3(cubeDirection.dot(u), cubeDirection.dot(normal), cubeDirection.dot(v));
    }

    /**
     * Drops the normal component, so every point on the same normal line projects to the same
     * local point.
     */
    public LocalPoint project(Vec3 cubePoint) {
        return new LocalPoint(cubePoint.dot(this.u), cubePoint.dot(this.v));
    }

    public double normalCoordinate(Vec3 cubePoint) {
        return cubePoint.dot(this.normal);
    }

    public static CubeFace fromDimension(ResourceKey<Level> dimension) {
        for (CubeFace face : values()) {
            if (face.legacyDimension.equals(dimension)) return face;
        }
        // Returns null when the key is none of the six legacy dimensions; OVERWORLD matches TOP.
        return null;
    }

    // In the overworld, faces are laid side by side along X; pick the one whose anchor is nearest.
    public static CubeFace fromPosition(ResourceKey<Level> dimension, double physicalX) {
        // Outside the overworld this delegates and can therefore return null.
        if (!dimension.equals(Level.OVERWORLD)) return fromDimension(dimension);
        CubeFace closest = TOP;
        double distance = Double.MAX_VALUE;
        for (CubeFace face : values()) {
            double candidate = Math.abs(physicalX - face.anchorX);
            // The strict comparison sends ties to the earlier face: X 1,500,000 is equally far
            // from BOTTOM and EAST and gives BOTTOM, and any negative X gives TOP.
            if (candidate < distance) {
                distance = candidate;
                closest = face;
            }
        }
        return closest;
    }

    public static CubeFace byId(int id) {
        // Out-of-range ids fall back to TOP rather than failing.
        return id >= 0 && id < values().length ? values()[id] : TOP;
    }

    public static CubeFace facing(Vec3 direction) {
        CubeFace best = TOP;
        double bestDot = -Double.MAX_VALUE;
        for (CubeFace face : values()) {
            double dot = face.normal.dot(direction);
            // The largest dot product wins, so direction (0.2, -0.9, 0.3) picks BOTTOM with 0.9;
            // ties keep the earlier face, and a zero or NaN vector leaves TOP.
            if (dot > bestDot) {
                bestDot = dot;
                best = face;
            }
        }
        return best;
    }

    public record LocalPoint(double x, double z) {}
}
