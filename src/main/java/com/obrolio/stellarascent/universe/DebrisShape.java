/*
 * Builds a seeded irregular rock mesh by randomly pulling in the 12 vertices of an icosahedron and
 * emitting its 20 triangles with outward normals and per-facet tints. It also supplies a uniform
 * random helper and two fading glow curves keyed on age.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class DebrisShape {
    public record Facet(Vec3 a, Vec3 b, Vec3 c, Vec3 normal, double tint) {}

    private static final int[][] FACES = {
        {0,11,5},{0,5,1},{0,1,7},{0,7,10},{0,10,11},
        {1,5,9},{5,11,4},{11,10,2},{10,7,6},{7,1,8},
        {3,9,4},{3,4,2},{3,2,6},{3,6,8},{3,8,9},
        {4,9,5},{2,4,11},{6,2,10},{8,6,7},{9,8,1}
    };

    public static List<Facet> create(long seed) {
        double t = (1 + Math.sqrt(5)) / 2;
        Vec3[] vertices = {
            new Vec3(-1,t,0), new Vec3(1,t,0), new Vec3(-1,-t,0), new Vec3(1,-t,0),
            new Vec3(0,-1,t), new Vec3(0,1,t), new Vec3(0,-1,-t), new Vec3(0,1,-t),
            new Vec3(t,0,-1), new Vec3(t,0,1), new Vec3(-t,0,-1), new Vec3(-t,0,1)
        };
        for (int i = 0; i < vertices.length; i++)
            vertices[i] = vertices[i].normalize().scale(0.72 + 0.28 * random(seed + i * 37L));
        var result = new ArrayList<Facet>(20);
        for (int i = 0; i < FACES.length; i++) {
            var face = FACES[i];
            Vec3 a = vertices[face[0]], b = vertices[face[1]], c = vertices[face[2]];
            Vec3 normal = b.subtract(a).cross(c.subtract(a)).normalize();
            // Keep every facet facing outward.
            if (normal.dot(a) < 0) { Vec3 swap = b; b = c; c = swap; normal = normal.reverse(); }
            result.add(new Facet(a, b, c, normal, 0.65 + 0.35 * random(seed ^ (i * 7919L))));
        }
        return List.copyOf(result);
    }

    /**
     * Keeps the top 53 bits of the mixed value and scales them into [0, 1).
     */
    public static double random(long seed) { return (ProceduralUniverse.mix(seed) >>> 11) * 0x1.0p-53; }

    public static double heat(double age) {
        // Starts at 1 at age 0 and reaches 0 by age 45. For example, age 6 gives e^-1 × (39/45)² ≈
        // 0.276.
        return age < 0 || age >= 45 ? 0 : Math.exp(-age / 6) * Math.pow(1 - age / 45, 2);
    }
    public static double flash(double age) {
        // A shorter and steeper pulse than heat, starting at 1 and reaching 0 by age 24.
        return age < 0 || age >= 24 ? 0 : Math.exp(-age / 2.5) * Math.pow(1 - age / 24, 2);
    }

    private DebrisShape() {}
}
