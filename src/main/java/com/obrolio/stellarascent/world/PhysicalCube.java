/*
 * Treats each planet as a cube of half-size RADIUS, centred where PlanetMotion places it, with
 * small noise-based terrain on its faces. Each method that takes world coordinates finds the
 * nearest active planet and converts the point into that planet's local frame, then works only on
 * the local vector. From that vector the class picks the face the point lies over by its dominant
 * axis, measures plain and rounded-box distances, and blends face terrain heights across edges.
 * All members are static and the class keeps no mutable state, so the methods can be called in any
 * order.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.physics.PlanetSceneSlots;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class PhysicalCube {
    /**
     * center() asks PlanetMotion for the position by id and does not read the stored x, y, z
     * fields.
     */
    public record Planet(int id, String name, int x, int y, int z) {
        public Vec3 center() { return PlanetMotion.center(id); }
    }
    public static final int RADIUS = 192;
    public static final int CRUST_DEPTH = 128;
    public static final int MAX_RELIEF = 256;
    // Rounding radius of the cube's edges and corners.
    public static final int EDGE_RADIUS = 8;
    public static final int TERRAIN_BLEND_WIDTH = EDGE_RADIUS;
    public static final int CORE_RADIUS = 12;
    public static final int ZERO_GRAVITY_RADIUS = CORE_RADIUS + 14;
    public static final double CORE_GRAVITY = 0.16;
    public static final int ATMOSPHERE_DEPTH = 160;
    public static final int MIN_Y = -640;
    public static final int HEIGHT = 1280;
    /**
     * Each face's gravity points back toward the core, opposite the face's outward axis, so TOP
     * pulls DOWN.
     */
    public enum Face {
        TOP(Direction.DOWN),      // +Y
        BOTTOM(Direction.UP),     // -Y
        EAST(Direction.WEST),     // +X
        WEST(Direction.EAST),     // -X
        SOUTH(Direction.NORTH),   // +Z
        NORTH(Direction.SOUTH);   // -Z
        private final Direction gravity;
        Face(Direction gravity) { this.gravity = gravity; }
        public Direction gravity() { return gravity; }
    }
    public static Face face(double x, double y, double z) {
        Planet planet = nearestPlanet(x, y, z);
        Vec3 local = PlanetMotion.worldToLocal(planet.id(), new Vec3(x, y, z));
        return faceLocal(local.x, local.y, local.z);
    }
    public static Face faceLocal(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        // Ties go to Y, then to X, so local (5, 5, 3) is TOP and the origin is also TOP.
        return ay >= ax && ay >= az ? (y >= 0 ? Face.TOP : Face.BOTTOM) :
                ax >= az ? (x >= 0 ? Face.EAST : Face.WEST) :
                        (z >= 0 ? Face.SOUTH : Face.NORTH);
    }
    public static double cubeDistance(double x, double y, double z) {
        Planet planet = nearestPlanet(x, y, z);
        Vec3 local = PlanetMotion.worldToLocal(planet.id(), new Vec3(x, y, z));
        // This is a Chebyshev distance in the local frame: local (3, -7, 2) gives 7, and every
        // point on the bare cube surface gives RADIUS.
        return Math.max(Math.abs(local.x), Math.max(Math.abs(local.y), Math.abs(local.z)));
    }

    /**
     * The scan is linear. A strict comparison keeps the first of two equally near planets, and
     * planet 0 is returned when activeIds yields nothing.
     */
    public static Planet nearestPlanet(double x, double y, double z) {
        Planet nearest = planet(0);
        double best = Double.POSITIVE_INFINITY;
        for (int id : PlanetMotion.activeIds()) {
            Planet candidate = planet(id);
            Vec3 c = candidate.center();
            double d = (x - c.x) * (x - c.x) + (y - c.y) * (y - c.y) + (z - c.z) * (z - c.z);
            if (d < best) { best = d; nearest = candidate; }
        }
        return nearest;
    }
    public static Planet planet(int id) {
        if (id < 0) throw new IllegalArgumentException("Negative terrain ID");
        // Id 0 is named without a registry lookup, and every other id must have a registry entry.
        String name = id == 0 ? "Aster" : UniverseRegistry.entry(id).spec().name();
        // Ids below 2048 lie on a grid 32 cells wide with 4096-block spacing, so id 33 sits at x
        // 4096, z 4096. Larger ids reuse a slot every 4096 ids.
        if (id < 2048) return new Planet(id, name, id % 32 * 4096, 0, id / 32 * 4096);
        int slot = Math.floorMod(id, 4096);
        return new Planet(id, name, PlanetSceneSlots.x(slot), 0, PlanetSceneSlots.z(slot));
    }
    public static Vec3 localPosition(double x, double y, double z) {
        Planet planet = nearestPlanet(x, y, z);
        return PlanetMotion.worldToLocal(planet.id(), new Vec3(x, y, z));
    }
    /**
     * This overload uses the given planet id and skips the nearest-planet search.
     */
    public static Vec3 localPosition(double x, double y, double z, int planetId) {
        return PlanetMotion.worldToLocal(planetId, new Vec3(x, y, z));
    }
    public static double distanceFromCore(double x, double y, double z) {
        return localPosition(x, y, z).length();
    }
    /**
     * The face picks which two coordinates feed the noise, and its ordinal salts it, so opposite
     * faces get different terrain. The default branch covers SOUTH and NORTH, and the coordinates
     * are used exactly as passed.
     */
    public static double surfaceRadius(Face face, double x, double y, double z) {
        double a, b;
        switch (face) {
            case TOP, BOTTOM -> { a = x; b = z; }
            case EAST, WEST -> { a = y; b = z; }
            default -> { a = x; b = y; }
        }
        return RADIUS + terrainHeight(a, b, face.ordinal());
    }

    public static double roundedCubeDistance(double x, double y, double z) {
        Planet planet = nearestPlanet(x, y, z);
        Vec3 local = PlanetMotion.worldToLocal(planet.id(), new Vec3(x, y, z));
        // The result is a signed distance to a cube of half-size RADIUS with edges rounded by
        // EDGE_RADIUS: negative inside, zero on the surface.
        x = local.x; y = local.y; z = local.z;
        // Convert the euclidean corner profile into an exact signed SDF:
        // outside distance from the inner cube plus inside distance to the face.
        double halfExtent = RADIUS - EDGE_RADIUS;
        double qx = Math.abs(x) - halfExtent;
        double qy = Math.abs(y) - halfExtent;
        double qz = Math.abs(z) - halfExtent;
        double outsideX = Math.max(qx, 0);
        double outsideY = Math.max(qy, 0);
        double outsideZ = Math.max(qz, 0);
        double outside = Math.sqrt(outsideX * outsideX + outsideY * outsideY + outsideZ * outsideZ);
        double inside = Math.min(Math.max(qx, Math.max(qy, qz)), 0);
        // With halfExtent 184, local (200, 0, 0) gives outside 16, inside 0, result 8. The origin
        // gives -192. The corner (192, 192, 192) gives sqrt(192) - 8, about 5.86, because the
        // corner is rounded off.
        return outside + inside - EDGE_RADIUS;
    }

    public static double altitude(double x, double y, double z) {
        // The result is positive above the blended terrain and negative below it.
        return roundedCubeDistance(x, y, z) - blendedTerrainHeight(x, y, z);
    }

    public static boolean inZeroGravity(Vec3 position) {
        double inwardFactor = distanceFromCore(position.x, position.y, position.z);
        // Zero gravity near the core and beyond the outer shell above the atmosphere.
        return inwardFactor <= ZERO_GRAVITY_RADIUS || cubeDistance(position.x, position.y, position.z) > RADIUS + MAX_RELIEF + ATMOSPHERE_DEPTH;
    }
    /**
     * Three octaves, each roughly in [-1, 1], are weighted 5, 2 and 1, so the rounded height stays
     * within about ±8. Each octave gets its own salt from the face.
     */
    public static int terrainHeight(double a, double b, int faceSalt) {
        double broad = valueNoise(a / 150.0, b / 150.0, faceSalt * 101 + 17);
        double hills = valueNoise(a / 54.0, b / 54.0, faceSalt * 101 + 41);
        double detail = valueNoise(a / 19.0, b / 19.0, faceSalt * 101 + 73);
        return (int) Math.round(broad * 5.0 + hills * 2.0 + detail);
    }

    public static double blendedTerrainHeight(double x, double y, double z) {
        Planet planet = nearestPlanet(x, y, z);
        Vec3 local = PlanetMotion.worldToLocal(planet.id(), new Vec3(x, y, z));
        x = local.x; y = local.y; z = local.z;
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        double largest = Math.max(ax, Math.max(ay, az));
        double wx = blendWeight(ax, largest);
        double wy = blendWeight(ay, largest);
        double wz = blendWeight(az, largest);
        // The dominant axis always has weight 1, so total is at least 1 and the division is safe.
        // At the origin all three weights are 1.
        double total = wx + wy + wz;

        Face xFace = x >= 0 ? Face.EAST : Face.WEST;
        Face yFace = y >= 0 ? Face.TOP : Face.BOTTOM;
        Face zFace = z >= 0 ? Face.SOUTH : Face.NORTH;
        double hx = terrainHeight(y, z, xFace.ordinal());
        double hy = terrainHeight(x, z, yFace.ordinal());
        double hz = terrainHeight(x, y, zFace.ordinal());

        // For local (190, 186, 10), wx = 1, wy = 0.5 and wz = 0, giving (hx + 0.5·hy) / 1.5.
        return (hx * wx + hy * wy + hz * wz) / total;
    }


    /**
     * Smoothstep falloff: weight 1 when the axis equals the largest and 0 once it is
     * TERRAIN_BLEND_WIDTH or more below it.
     */
    private static double blendWeight(double axis, double largest) {
        double t = 1.0 - (largest - axis) / TERRAIN_BLEND_WIDTH;
        if (t <= 0) return 0;
        if (t >= 1) return 1;
        return t * t * (3.0 - 2.0 * t);
    }
    /**
     * Bilinear value noise over hashed integer lattice corners, eased with smoothstep. Math.floor
     * keeps negative inputs right, so -0.5 falls in cell -1 at fraction 0.5.
     */
    private static double valueNoise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double tx = smooth(x - x0), tz = smooth(z - z0);
        double a = lerp(hash(x0, z0, salt), hash(x0 + 1, z0, salt), tx);
        double b = lerp(hash(x0, z0 + 1, salt), hash(x0 + 1, z0 + 1, salt), tx);
        return lerp(a, b, tz);
    }
    private static double hash(int x, int z, int salt) {
        long n = x * 341873128712L + z * 132897987541L + salt * 42317861L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n ^= n >>> 16;
        // The low 24 bits map to about [-1, 1].
        return ((n & 0xFFFFFF) / 8388607.0) - 1.0;
    }
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    private PhysicalCube() {}
}
