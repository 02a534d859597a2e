/*
 * Builds the faceted outline of an asteroid from its seed. Version 0 returns
 * DebrisShape.create(seed) unchanged. Any other version splits each triangle of the seed-0
 * DebrisShape into four through normalized edge midpoints, then stretches every point by per-axis
 * factors derived from the seed.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class AsteroidShape {
    /**
     * Version number that new outlines use; any nonzero value takes the subdivided path.
     */
    public static final int CURRENT = 1;

    public static List<DebrisShape.Facet> create(long seed, int version) {
        if (version == 0) return DebrisShape.create(seed);
        ArrayList<DebrisShape.Facet> result = new ArrayList<>(80);
        // Each axis factor is 0.87 + 0.13 × DebrisShape.random for seed, seed+1 and seed+2.
        double x = 0.87 + 0.13 * DebrisShape.random(seed);
        double y = 0.87 + 0.13 * DebrisShape.random(seed + 1);
        double z = 0.87 + 0.13 * DebrisShape.random(seed + 2);
        for (DebrisShape.Facet triangle : DebrisShape.create(0)) {
            Vec3 a = triangle.a().normalize(), b = triangle.b().normalize(), c = triangle.c().normalize();
            Vec3 ab = a.add(b).normalize(), bc = b.add(c).normalize(), ca = c.add(a).normalize();
            // Three corner triangles plus the centre triangle replace the original one.
            for (Vec3[] face : List.of(new Vec3[]{a, ab, ca}, new Vec3[]{ab, b, bc}, new Vec3[]{ca, bc, c}, new Vec3[]{ab, bc, ca})) {
                Vec3 p0 = face[0].multiply(x, y, z), p1 = face[1].multiply(x, y, z), p2 = face[2].multiply(x, y, z);
                Vec3 normal = p1.subtract(p0).cross(p2.subtract(p0)).normalize();
                // Swaps winding when the normal points toward the origin, so every facet faces
                // outward.
                if (normal.dot(p0) < 0) { Vec3 swap = p1; p1 = p2; p2 = swap; normal = normal.reverse(); }
                result.add(new DebrisShape.Facet(p0, p1, p2, normal, 1));
            }
        }
        return List.copyOf(result);
    }

    private AsteroidShape() {}
}
