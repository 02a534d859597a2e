/*
 * Replaces a starting system's bodies with a seeded layout, keeping the original's id, galaxy,
 * name and coordinates. The original's first body stays at index 0. Generated planets, with moons
 * from addPlanet, surround copies of the bodies named Aster and Luna. Ids come from each body's
 * index in the shared list, so bodies are appended in their final order. All draws come from one
 * SplittableRandom in a fixed sequence, so the same seed and original give the same system.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.SplittableRandom;

final class StarterSystem {
    static final int MIN_PLANETS = 13;
    static final int MAX_PLANETS = 19;

    private StarterSystem() {
    }

    /**
     * Throws NoSuchElementException if the original has no body named Aster or Luna.
     */
    static UniverseCatalog.SystemSpec generate(long seed, UniverseCatalog.SystemSpec original) {
        SplittableRandom random = new SplittableRandom(ProceduralUniverse.mix(seed ^ 0x5354415254455233L));
        ArrayList<UniverseCatalog.BodySpec> bodies = new ArrayList<>();
        bodies.add(original.bodies().getFirst());
        UniverseCatalog.BodySpec aster = original.bodies().stream().filter(b -> b.name().equals("Aster")).findFirst().orElseThrow();
        UniverseCatalog.BodySpec luna = original.bodies().stream().filter(b -> b.name().equals("Luna")).findFirst().orElseThrow();
        // nextInt excludes its upper bound, hence MAX_PLANETS + 1; the home world counts toward
        // this total.
        int count = random.nextInt(MIN_PLANETS, MAX_PLANETS + 1);
        // One to three inner rocky planets, then one more planet just inside the home world.
        int innerCount = random.nextInt(1, 4);
        int number = 1;
        double orbit = random.nextDouble(0.19, 0.24);
        for (int p = 0; p < innerCount; p++) {
            double radius = random.nextDouble(50, 155);
            addPlanet(bodies, random, "Sol-" + number++, rockMass(radius, random), radius, orbit, random.nextDouble(-0.09, 0.09), random.nextDouble(Math.PI * 2));
            orbit *= random.nextDouble(1.38, 1.52);
        }

        double radius = random.nextDouble(125, 202);
        addPlanet(bodies, random, "Sol-" + number++, rockMass(radius, random), radius, random.nextDouble(0.76, 0.82), random.nextDouble(-0.025, 0.025), random.nextDouble(-0.18, 0.18));

        // The home world and its moon are copied from the original system and take a planet number.
        int home = bodies.size();
        bodies.add(copy(aster, home, 0));
        bodies.add(copy(luna, bodies.size(), home));
        // Skips a Sol number for the home world; with two inner planets, the next generated name
        // is Sol-5.
        number++;

        radius = random.nextDouble(125, 202);
        double previousMass = rockMass(radius, random);
        orbit = random.nextDouble(1.20, 1.29);
        addPlanet(bodies, random, "Sol-" + number++, previousMass, radius, orbit, random.nextDouble(-0.025, 0.025), random.nextDouble(-0.18, 0.18));
        // Subtracts the planets just inside, at and just outside the home position; for example,
        // count 13 with 2 inner planets leaves 8 outer ones.
        int outerCount = count - innerCount - 3;
        for (int p = 0; p < outerCount; p++) {
            boolean giant = random.nextDouble() < 0.40;
            radius = giant ? random.nextDouble(500, 1_600) : random.nextDouble(65, 340);
            double mass = giant
                    ? 3.0034900554444265e-06 * Math.min(120, Math.pow(radius / 192, 3) * random.nextDouble(0.08, 0.24))
                    : rockMass(radius, random);
            // Keep each adjacent pair at least a mass-weighted mutual Hill spacing apart.
            double q = 4.5 * Math.cbrt((previousMass + mass) / 3.0);
            double ratio = Math.max(random.nextDouble(1.42, 1.82), (1.0 + q) / (1.0 - q) * 1.02);
            // The first outer planet uses a fixed 4.0–4.8 band instead of the ratio, but its ratio
            // is still drawn, which keeps the random sequence aligned.
            orbit = p == 0 ? random.nextDouble(4.0, 4.8) : orbit * ratio;
            addPlanet(bodies, random, "Sol-" + number++, mass, radius, orbit, random.nextDouble(-0.12, 0.12), random.nextDouble(Math.PI * 2));
            previousMass = mass;
        }
        return new UniverseCatalog.SystemSpec(original.id(), original.galaxy(), original.name(), original.xLightYears(), original.yLightYears(), original.zLightYears(), bodies);
    }

    /**
     * Mass follows the cube of radius over 192, times a 0.55–1.25 factor; radius 192 at factor 1
     * returns exactly the leading constant.
     */
    private static double rockMass(double radius, SplittableRandom random) {
        return 3.0034900554444265e-06 * Math.pow(radius / 192, 3) * random.nextDouble(0.55, 1.25);
    }

    /**
     * Sets bit 48 above the list index; for example, index 3 gives 2^48 + 3.
     */
    private static long id(int local) {
        return (1L << 48) | local;
    }

    private static UniverseCatalog.BodySpec copy(UniverseCatalog.BodySpec b, int index, int parent) {
        return new UniverseCatalog.BodySpec(id(index), b.name(), b.kind(), parent, b.mass(), b.radiusBlocks(), b.orbitAU(), b.inclination(), b.phase(), b.terrainSeed());
    }

    private static void addPlanet(ArrayList<UniverseCatalog.BodySpec> bodies, SplittableRandom random, String name, double mass, double radius, double orbit, double inclination, double phase) {
        // This is the planet's own future index, used as its moons' parent; the planet itself
        // orbits body 0.
        int parent = bodies.size();
        bodies.add(new UniverseCatalog.BodySpec(id(parent), name, UniverseCatalog.Kind.PLANET, 0, mass, radius, orbit, inclination, phase, random.nextLong()));
        int moons = radius > 95 ? random.nextInt(3) : random.nextDouble() < 0.20 ? 1 : 0;
        double hill = orbit * Math.cbrt(mass / 3.0);
        double lastOrbit = 0, lastMass = 0;
        for (int m = 0; m < moons; m++) {
            double moonRadius = radius * random.nextDouble(0.04, 0.18);
            // The cap is 0.01% of planet mass when two moons are rolled and 0.3% when one is.
            double moonMass = Math.min(rockMass(moonRadius, random), mass * (moons > 1 ? 0.0001 : 0.003));
            // Limits radius to the inverse of rockMass at its lowest 0.55 factor, so a capped mass
            // also shrinks the moon.
            moonRadius = Math.min(moonRadius, 192 * Math.cbrt(moonMass / 3.0034900554444265e-06 / 0.55));
            // The first moon sits at 12% and the second at 34% of the Hill radius, but no closer
            // than 3.8 summed radii converted from blocks.
            double distance = Math.max(hill * (m == 0 ? 0.12 : 0.34), 3.8 * (radius + moonRadius) / 4.508364648312666E06);
            double mutual = Math.cbrt((moonMass + lastMass) / (3 * mass)) * (lastOrbit + distance) * 0.5;
            // Skip moons outside the stable part of the Hill sphere or too close to the previous moon.
            if (distance > hill * 0.40 || (m > 0 && distance - lastOrbit < 9 * mutual)) continue;
            bodies.add(new UniverseCatalog.BodySpec(id(bodies.size()), name + " " + (m == 0 ? "I" : "II"), UniverseCatalog.Kind.MOON, parent, moonMass, moonRadius, distance, random.nextDouble(-0.18, 0.18), random.nextDouble(Math.PI * 2), random.nextLong()));
            // These are updated only for kept moons, so spacing is checked against the last moon
            // actually added.
            lastOrbit = distance; lastMass = moonMass;
        }
    }
}
