/*
 * Builds a fixed set of nebula clouds for a given world seed and galaxy id, and caches the
 * results. Each cloud has a center, WISPS coloured wisps arranged as a ring or a band, and an
 * angular speed. clouds keeps the lists of at most 125 galaxies in an access-ordered map and
 * empties that map whenever a different seed arrives, so all cached lists belong to one seed.
 * generate draws every random value from one SplittableRandom seeded from seed and id. It takes
 * the galaxy's masses and scale from GalacticModel to set each cloud's speed.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

public final class NebulaField {
    public record Wisp(Vec3 offset, double radius, int color, int alpha) {}

    public record Cloud(Vec3 center, List<Wisp> wisps, double angularSpeed) {
        /**
         * List.copyOf keeps a Cloud from being changed later through the caller's list.
         */
        public Cloud { wisps = List.copyOf(wisps); }
    }

    public static final int MIN_CLOUDS = 24, MAX_CLOUDS = 36, WISPS = 64;
    private static final int[][] PALETTES = {
        {9518271, 15427998, 6458588}, {2521745, 5880768, 7499987},
        {13129033, 15181670, 9653674}, {4542381, 10321122, 5416140}};
    public static final double RANGE = 8_500_000d;
    private long seed;
    /**
     * The third argument, true, makes the map ordered by access, so removeEldestEntry drops the
     * least recently used galaxy once more than 125 are stored.
     */
    private final Map<Integer, List<Cloud>> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, List<Cloud>> eldest) {
            return size() > 125;
        }
    };

    public List<Cloud> clouds(long seed, int id) {
        // Keys are only galaxy ids, so after a seed change the old entries would return clouds
        // built for the previous seed.
        if (this.seed != seed) {
            cache.clear();
            this.seed = seed;
        }
        return cache.computeIfAbsent(id, galaxy -> generate(seed, galaxy));
    }

    public static List<Cloud> generate(long seed, int id) {
        // Adding one to id before the multiply means id 0 still changes the seed.
        SplittableRandom random = new SplittableRandom(seed
            ^ 0x9e3779b97f4a7c15L * (id + 1L) ^ 0x4e4542554c41454cL);
        int count = random.nextInt(MIN_CLOUDS, MAX_CLOUDS + 1);
        GalacticModel.Galaxy galaxy = GalacticModel.galaxy(seed, id);
        ArrayList<Cloud> clouds = new ArrayList<>(count);
        double phase = random.nextDouble(Math.PI * 2);
        for (int c = 0; c < count; c++) {
            // y steps down from near +1 to near -1, and the jitter stays inside each cloud's slot.
            // With 30 clouds, c = 0 and a jitter of 0.5 give y = 1 - 1/30, about 0.967.
            double y = 1.0 - 2.0 * (c + random.nextDouble(0.20, 0.80)) / count;
            // Each cloud turns by the golden angle, π(3−√5) or about 2.4 rad, so together with the
            // even y steps the directions spread evenly over the sphere.
            double angle = phase + c * Math.PI * (3.0 - Math.sqrt(5.0))
                + random.nextDouble(-0.18, 0.18);
            // Every third cloud (c = 0, 3, 6, …) sits 8,000–28,000 out; all other clouds sit
            // 34,000–48,000 out.
            double distance = c % 3 == 0 ? random.nextDouble(8_000, 28_000)
                : random.nextDouble(34_000, 48_000);
            double side = Math.sqrt(1.0 - y * y);
            Vec3 center = new Vec3(Math.cos(angle) * side * distance,
                y * distance, Math.sin(angle) * side * distance);
            Vec3 normal = direction(random);
            // Crossing with the up axis fails when normal is close to vertical. Within about 26°
            // of vertical (|y| ≥ 0.9), the x axis is used instead.
            Vec3 u = normal.cross(Math.abs(normal.y) < 0.9
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
            Vec3 v = normal.cross(u);
            double radius = random.nextDouble(1_800, 4_400);
            double spin = random.nextDouble(Math.PI * 2);
            int[] palette = PALETTES[random.nextInt(PALETTES.length)];
            boolean shell = random.nextBoolean();
            ArrayList<Wisp> wisps = new ArrayList<>(WISPS);
            for (int i = 0; i < WISPS; i++) {
                // f runs from 0 to 1 inclusive, so t covers a full turn and the first and last
                // wisps share an angle.
                double f = i / (double) (WISPS - 1), t = f * Math.PI * 2;
                Vec3 offset = shell
                    ? normal.scale(Math.cos(t) * radius).add(u.scale(Math.sin(t) * radius * 0.6))
                    : normal.scale((f - 0.5) * radius * 2.0).add(u.scale(Math.sin(t + spin) * radius * 0.35));
                // Every wisp gets a wobble at twice the frequency along v, plus a random offset of
                // 4–23 % of the radius.
                offset = offset.add(v.scale(Math.sin(t * 2.0 + spin) * radius * 0.22))
                    .add(direction(random).scale(radius * random.nextDouble(0.04, 0.23)));
                wisps.add(new Wisp(offset, radius * random.nextDouble(0.14, 0.40),
                    palette[random.nextInt(palette.length)], random.nextInt(12, 29)));
            }
            double meters = center.length() * 63241.077;
            // The enclosed mass is the black hole mass plus the halo mass times m²/(m+scale)².
            // That second term approaches the full halo mass far outside scale.
            double mass = galaxy.blackHoleMass()
                + galaxy.haloMass() * meters * meters / Math.pow(meters + galaxy.scale(), 2);
            clouds.add(new Cloud(center, wisps, Math.sqrt(2.0578395782175846e-10 * mass / (meters * meters * meters))));
        }
        return List.copyOf(clouds);
    }

    /**
     * A uniform z in [-1, 1) and an independent uniform angle give directions evenly spread over
     * the unit sphere.
     */
    private static Vec3 direction(SplittableRandom random) {
        double z = random.nextDouble(-1, 1), theta = random.nextDouble(Math.PI * 2);
        double side = Math.sqrt(1 - z * z);
        return new Vec3(Math.cos(theta) * side, z, Math.sin(theta) * side);
    }

    public static double visibility(double distance) { return DistantSky.visibility(distance); }

    /**
     * Rotates about the y axis and leaves y as it is. For example, cos 0 and sin 1 turn (1,0,0)
     * into (0,0,1).
     */
    public static Vec3 rotate(Vec3 v, double cos, double sin) {
        return new Vec3(v.x * cos - v.z * sin, v.y, v.x * sin + v.z * cos);
    }
}
