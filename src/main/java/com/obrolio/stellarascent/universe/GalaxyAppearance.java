package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/**
 * Seeded look of a distant galaxy: a visible radius and a set of glowing clouds (bulge, spiral
 * arms or an elliptical halo) around its centre. All lengths are in light-years, in the galaxy's
 * own frame with the disk in the x/z plane.
 */
public final class GalaxyAppearance {
    /** A cloud of light: offset from the galaxy centre, radius, intensity 0..1 and 0xRRGGBB colour. */
    public record Light(Vec3 offset, double radius, double intensity, int color) {}

    public record Shape(double radius, List<Light> lights) {
        public Shape { lights = List.copyOf(lights); }
    }

    private record Key(long seed, int galaxy) {}

    /** Renderers ask every frame, so shapes are kept; at most 1024 galaxies are remembered. */
    private static final Map<Key, Shape> CACHE = new LinkedHashMap<>(256, .75F, true) {
        // Access-ordered, so the galaxy asked for least recently is evicted first.
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Shape> e) { return size() > 1024; }
    };

    private static final int BULGE = 0xFFE0B2, ARM = 0xB4C8FF, NURSERY = 0xFFA0C8, ELLIPTICAL = 0xFFD8A0;

    public static synchronized Shape shape(long seed, int galaxy) {
        // A shape depends only on seed and galaxy, so a cached shape equals a rebuilt one.
        return CACHE.computeIfAbsent(new Key(seed, galaxy), k -> build(k.seed(), k.galaxy()));
    }

    private static Shape build(long seed, int galaxy) {
        // Multiplication binds before xor: the seed is xored with galaxy times the constant.
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(seed ^ galaxy * 0x632BE59BD9B4E019L));
        // Visible disks span about 20,000 to 45,000 light-years.
        double radius = r.nextDouble(20_000.0, 45_000.0);
        List<Light> lights = new ArrayList<>();
        lights.add(new Light(Vec3.ZERO, radius * r.nextDouble(0.16, 0.26), 1.0, BULGE));
        // 30% of galaxies are elliptical. Draw order must stay fixed, since each draw shifts every
        // later value for that galaxy.
        if (r.nextDouble() < 0.3) {
            // Elliptical: a flattened cloud of dimmer, redder blobs with no arms.
            double flat = r.nextDouble(0.35, 0.9);
            for (int i = 0; i < 18; i++) {
                // sqrt of a uniform draw spreads blobs evenly by area, out to 0.8 of the radius.
                double distance = radius * Math.sqrt(r.nextDouble()) * 0.8, angle = r.nextDouble(Math.TAU), z = r.nextDouble(-1, 1);
                // With z uniform in -1..1 and ring = sqrt(1 - z²), the direction is uniform on the
                // sphere; flat then squashes y.
                double ring = Math.sqrt(1 - z * z);
                Vec3 offset = new Vec3(distance * ring * Math.cos(angle), distance * z * flat, distance * ring * Math.sin(angle));
                lights.add(new Light(offset, radius * r.nextDouble(0.12, 0.22), r.nextDouble(0.25, 0.6), ELLIPTICAL));
            }
            return new Shape(radius, lights);
        }
        // Spiral: two to four logarithmic arms, brighter near the centre, with pink star-forming
        // knots scattered along them.
        int arms = 2 + r.nextInt(3);
        double pitch = r.nextDouble(0.18, 0.42), twist = r.nextDouble(Math.TAU);
        for (int arm = 0; arm < arms; arm++)
            for (int step = 0; step < 10; step++) {
                // Ten points per arm. For example, step 0 gives 0.18 + 0.082 = 0.262 of the
                // radius, and step 9 gives the full radius.
                double along = (step + 1) / 10.0, distance = radius * (0.18 + 0.82 * along);
                // Logarithmic spiral: a smaller pitch winds tighter, and arms start TAU / arms
                // apart.
                double angle = twist + arm * Math.TAU / arms + Math.log(distance / (radius * 0.18)) / Math.tan(pitch);
                double spread = radius * 0.04;
                Vec3 offset = new Vec3(distance * Math.cos(angle) + r.nextDouble(-spread, spread),
                        r.nextDouble(-spread, spread) * 0.3, distance * Math.sin(angle) + r.nextDouble(-spread, spread));
                boolean nursery = r.nextDouble() < 0.2;
                // Intensity falls from 0.945 of its base at step 0 to 0.45 at the rim.
                lights.add(new Light(offset, radius * (nursery ? r.nextDouble(0.03, 0.06) : r.nextDouble(0.08, 0.14)),
                        (nursery ? 0.9 : 0.75) * (1.0 - 0.55 * along), nursery ? NURSERY : ARM));
            }
        return new Shape(radius, lights);
    }

    private GalaxyAppearance() {}
}
