/*
 * Rebuilds a catalog system with randomised star, planet and moon radii, masses and orbits,
 * keeping every other body field. One SplittableRandom seeded from the first body's terrain seed
 * drives all draws in body order, so the same spec always yields the same system. The star is
 * drawn first; planets are then spaced outward using the previous planet's orbit, Hill zone and
 * radius, while moons are sized and spaced from their already-built parent.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.SplittableRandom;

/** Deterministic randomised star, planet and moon scales for catalog systems. */
public final class CelestialDiversity {
    public static final double SOLAR_RADIUS = 20966.00219745723;

    private CelestialDiversity() {
    }

    /** Populate catalog mass/radius/orbit with a stable stellar scale. */
    public static UniverseCatalog.SystemSpec vary(UniverseCatalog.SystemSpec base) {
        // Built in base order so body.parent() indexes straight into this list; a parent must come
        // before its moons.
        ArrayList<UniverseCatalog.BodySpec> bodies = new ArrayList<>();
        SplittableRandom random = new SplittableRandom(ProceduralUniverse.mix(
                base.bodies().getFirst().terrainSeed() ^ 0x524144494953L));
        UniverseCatalog.BodySpec source = base.bodies().getFirst();
        UniverseCatalog.BodySpec star = star(source, random);
        bodies.add(star);
        double starMass = star.mass();
        double starRadius = star.radiusBlocks();
        // Zero marks that no planet has been placed yet, selecting the first-planet rule below.
        double previousAU = 0;
        double previousHillAU = 0;
        // Divides by the same factor CelestialProjection.of passes as blocks per AU.
        double previousRadiusAU = starRadius / 4.508364648312666E06;
        for (int index = 1; index < base.bodies().size(); index++) {
            UniverseCatalog.BodySpec body = base.bodies().get(index);
            double radius;
            double mass;
            double orbitAU;
            if (body.kind() == UniverseCatalog.Kind.PLANET) {
                radius = logRange(random, 4, 3000);
                double bulkDensity = radius > 420
                        ? logRange(random, 0.06, 0.35)
                        : logRange(random, 0.35, 1.65);
                // Capped at 0.6% of the star's mass, which keeps hill at most cbrt(0.002) ≈ 0.126
                // so the 1 − 3·hill divisor below stays positive.
                mass = Math.min(starMass * 0.006,
                        0.00000300349005544442649 * Math.pow(radius / 192, 3)
                                * bulkDensity);
                double hill = Math.cbrt(mass / (3 * starMass));
                double balance = Math.sqrt(StellarClimate.luminosity(star))
                        * logRange(random, 0.12, 0.65);
                // The first planet sits at a luminosity-scaled distance or five combined radii
                // out; later planets sit 1.7 to 2.5 times beyond the previous one.
                orbitAU = previousAU == 0
                        ? Math.max(balance, 5 * (starRadius + radius)
                                / 4.508364648312666E06)
                        : previousAU * random.nextDouble(1.7, 2.5);
                // Clears the previous planet's three-Hill zone plus both radii, divided by (1 −
                // 3·hill) so this planet's own three-Hill zone also fits.
                orbitAU = Math.max(orbitAU, (previousAU + previousHillAU
                        + previousRadiusAU + radius / 4.508364648312666E06)
                        / (1 - 3 * hill));
                // Keeps the planet's radius under a twentieth of its Hill radius.
                orbitAU = Math.max(orbitAU,
                        20 * radius / (4.508364648312666E06 * hill));
                previousAU = orbitAU;
                previousHillAU = 3 * orbitAU * hill;
                previousRadiusAU = radius / 4.508364648312666E06;
            } else {
                UniverseCatalog.BodySpec parent = bodies.get(body.parent());
                radius = parent.radiusBlocks() * logRange(random, 0.025, 0.25);
                mass = 0.00000300349005544442649 * Math.pow(radius / 192, 3)
                        * logRange(random, 0.3, 1.5);
                mass = Math.min(mass, parent.mass() * 0.025);
                // Parent Hill radius in AU; uses the parent's varied orbit, and a parent orbit of
                // zero leaves only the 3.5-radii floor.
                double hill = parent.orbitAU() * Math.cbrt(
                        parent.mass() / (3 * starMass));
                // Counts earlier siblings, so successive moons sit at 0.1, 0.28, 0.46 … parent
                // Hill radii.
                int moonIndex = 0;
                for (int previous = body.parent() + 1; previous < index;
                        previous++)
                    if (bodies.get(previous).parent() == body.parent()) {
                        moonIndex++;
                    }
                orbitAU = Math.max(hill * (0.1 + 0.18 * moonIndex),
                        3.5 * (parent.radiusBlocks() + radius)
                                / 4.508364648312666E06);
            }
            bodies.add(copy(body, mass, radius, orbitAU));
        }
        return new UniverseCatalog.SystemSpec(base.id(), base.galaxy(),
                base.name(), base.xLightYears(), base.yLightYears(),
                base.zLightYears(), bodies);
    }

    /**
     * Seeded and drawn exactly as in vary, so it returns the same star vary would put first.
     */
    public static UniverseCatalog.BodySpec star(UniverseCatalog.BodySpec body) {
        SplittableRandom random = new SplittableRandom(ProceduralUniverse.mix(
                body.terrainSeed() ^ 0x524144494953L));
        return star(body, random);
    }

    private static UniverseCatalog.BodySpec star(
            UniverseCatalog.BodySpec body, SplittableRandom random) {
        // Radius grows as mass^0.8; about 5.5% of stars are then inflated 12 to 100 times.
        double mass = logRange(random, 0.08, 60);
        double radius = SOLAR_RADIUS * Math.pow(mass, 0.8);
        if (random.nextDouble() < 0.055) {
            radius *= logRange(random, 12, 100);
        }
        return copy(body, mass, radius, 0);
    }

    private static UniverseCatalog.BodySpec copy(
            UniverseCatalog.BodySpec body, double mass, double radius,
            double orbitAU) {
        return new UniverseCatalog.BodySpec(body.id(), body.name(),
                body.kind(), body.parent(), mass, radius, orbitAU,
                body.inclination(), body.phase(), body.terrainSeed());
    }

    private static double logRange(
            SplittableRandom random, double min, double max) {
        // Uniform in log space, so for 4 to 3000 the median is √12000 ≈ 110.
        return Math.exp(random.nextDouble(Math.log(min), Math.log(max)));
    }
}
