/*
 * Generates a deterministic belt of 2048 rocks for a star system from the catalog seed, each on a
 * circular orbit around the system's first body. create() draws orbit radius, tilt, material and
 * phase from one SplittableRandom in a fixed order, while each rock's own seed comes from a
 * separate hash of its index. Rock.state() turns a stored orbit into position, velocity and mass
 * relative to a given star state at a time, and reach() bounds the belt's outer edge without the
 * random draws.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.huge.StellarSizes;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

public final class AsteroidBelt {
    public static final int ROCKS = 2048;
    public static final int MIN_MINING_RADIUS = 96, MAX_MINING_RADIUS = 128;
    public record Rock(int index, long seed, double radius, ImpactMaterial material,
                       double orbit, double phase, double speed, Vec3 u, Vec3 v) {
        public OrbitalGravity.State state(OrbitalGravity.State star, double time) {
            // IEEEremainder wraps the angle into [-π, π] so large times keep the trigonometric
            // arguments small.
            double a = Math.IEEEremainder(phase + time * speed, Math.PI * 2.0);
            double c = Math.cos(a), s = Math.sin(a);
            Vec3 p = u.scale(orbit * c).add(v.scale(orbit * s)).add(CollisionPhysics.position(star));
            // Velocity is the time derivative of the position term, tangent to the orbit, plus the
            // star's own velocity.
            Vec3 vel = u.scale(-orbit * speed * s).add(v.scale(orbit * speed * c)).add(CollisionPhysics.velocity(star));
            // Ice above 40% gives density 0.18; otherwise iron above 20% gives 1.3, and anything
            // else 0.55.
            double density = material.fraction(ImpactMaterial.Element.ICE) > .4 ? .18
                    : material.fraction(ImpactMaterial.Element.IRON) > .2 ? 1.3 : .55;
            // Mass grows with the cube of radius over 192; a 96-block rock of density 0.55 gets
            // 3.0035e-6 × 0.125 × 0.55 ≈ 2.06e-7.
            double mass = 3.0034900554444265e-06 * Math.pow(radius / 192.0, 3) * density;
            return CollisionPhysics.state(mass, p, vel);
        }
    }
    private final List<Rock> rocks;
    private AsteroidBelt(List<Rock> rocks) { this.rocks = List.copyOf(rocks); }
    public List<Rock> rocks() { return rocks; }

    /** Conservative outer reach of a system's belt, using the widest possible inner edge. */
    public static double reach(UniverseCatalog catalog, int system, boolean shipScale) {
        var star = catalog.system(system).bodies().getFirst();
        // Uses 6 where create() uses random.nextDouble() * 6, the largest inner edge that draw can
        // give.
        double inner = system == 0 ? 2.2 : Math.max(star.radiusBlocks() / 4_508_364.648_312_666 * 5,
                (0.8 + 6) * Math.sqrt(Math.max(.05, StellarClimate.luminosity(star))));
        // The belt width is at most 0.18 + 0.25 = 0.43 of the inner edge, hence the factor 1.43,
        // plus 128000 blocks converted with blocksPerAU.
        return inner * 1.43 + 128000.0 / StellarSizes.blocksPerAU(shipScale);
    }

    public static AsteroidBelt create(UniverseCatalog catalog, int system) {
        return create(catalog, system, false);
    }

    public static AsteroidBelt create(UniverseCatalog catalog, int system, boolean shipScale) {
        var star = catalog.system(system).bodies().getFirst();
        // Mixing the system index into the catalog seed gives each system its own belt, rebuilt
        // identically from the same catalog and system.
        long seed = ProceduralUniverse.mix(catalog.seed() ^ system * 0x632BE59BD9B4E019L);
        var random = new SplittableRandom(seed);
        var out = new ArrayList<Rock>(ROCKS);
        // Must stay in step with reach(); this is the first random draw, and moving any draw
        // changes every later rock.
        double inner = system == 0 ? 2.2 : Math.max(star.radiusBlocks() / 4_508_364.648_312_666 * 5,
                (0.8 + random.nextDouble() * 6) * Math.sqrt(Math.max(.05, StellarClimate.luminosity(star))));
        double width = inner * (.18 + random.nextDouble() * .25);
        // System 0 lies flat with a Y normal; other systems get a seed-derived normal.
        Vec3 normal = system == 0 ? new Vec3(0, 1, 0) : GalacticModel.unit(seed);
        // Crossing with Y, or with X when the normal lies within about 26° of Y, avoids a
        // near-zero cross product; u and v then span the orbit plane.
        Vec3 u = OrbitalField.unit(normal.cross(Math.abs(normal.y) < .9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0))), v = normal.cross(u);
        for (int i = 0; i < ROCKS; i++) {
            long asteroidSeed = ProceduralUniverse.mix(seed ^ i * 0x9E3779B97F4A7C15L);
            double orbit = inner + width * random.nextDouble();
            // Each rock's orbit plane is tilted about u by up to 0.07 radians either way.
            double tilt = random.nextDouble(-.07, .07);
            Vec3 tiltedV = v.scale(Math.cos(tilt)).add(normal.scale(Math.sin(tilt)));
            double r = random.nextDouble();
            ImpactMaterial material;
            // Material bands take 38%, 31%, 25% and 6% of draws.
            if (r < .38) material = new ImpactMaterial(.88, .04, .035, .004, .001, .024, .014, .002, 0);
            else if (r < .69) material = new ImpactMaterial(.45, .35, .13, .02, .001, .025, .02, .004, 0);
            else if (r < .94) material = new ImpactMaterial(.30, .018, .014, .003, 0, .015, 0, 0, .65);
            else {
                // Rare rocks with one boosted trace element.
                double[] fractions = {.65, .025, .025, .015, .015, .025, .025, .015, 0};
                // Boosts one of fractions 3 to 7 by 0.20, leaving the others as listed.
                fractions[3 + random.nextInt(5)] += .20;
                material = new ImpactMaterial(fractions);
            }
            // Drawn even at ship scale, so the random stream, and with it every later rock,
            // matches in both modes.
            double normalRadius = 96 + random.nextDouble() * 32;
            double radius = shipScale
                    ? StellarSizes.asteroidRadius(asteroidSeed) / StellarSizes.enlargement()
                    : normalRadius;
            // Keplerian angular speed: an orbit four times wider turns eight times slower.
            double speed = Math.sqrt(2.0578395782175846e-10 * star.mass() / (orbit * orbit * orbit));
            // Rock i gets its own 1/2048 slice of the circle with a random offset inside it, so
            // rocks spread evenly round the belt.
            out.add(new Rock(i, asteroidSeed, radius, material, orbit, Math.PI * 2 * (i + random.nextDouble()) / ROCKS, speed, u, tiltedV));
        }
        return new AsteroidBelt(out);
    }
}
