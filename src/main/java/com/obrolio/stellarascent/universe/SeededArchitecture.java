/*
 * Deterministically expands a base catalog system into a star, planets, moons and an optional
 * companion star, drawing every value from one SplittableRandom seeded by the universe seed and
 * system id. Planets are placed outward in order and each planet's moons are added right after it,
 * so every parent precedes its children in the list. The home system (id 0) re-rolls its star as
 * "Sol" and forces its third planet to "Aster" at the habitable distance with one moon "Luna".
 * Aster and Luna keep the terrain seeds of the base bodies with those names.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.SplittableRandom;

/** Deterministically generates the planets, moons and companion star of a catalog system. */
final class SeededArchitecture {
    static UniverseCatalog.SystemSpec generate(long seed, UniverseCatalog.SystemSpec base) {
        // Every later body depends on the exact sequence of draws from this generator, so adding,
        // removing or reordering any draw changes all later bodies in the system.
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(seed ^ base.id() * 7146057691288625177L ^ 0x41524348495434L));
        boolean home = base.id() == 0;
        UniverseCatalog.BodySpec primary = base.bodies().getFirst();
        if (home) { double mass = r.nextDouble(.85, 1.15); primary = body(base.id(), 0, "Sol", UniverseCatalog.Kind.STAR, -1, mass, 20966.00219745723 * Math.pow(mass, 0.8), 0, 0, 0, primary.terrainSeed()); }
        ArrayList<UniverseCatalog.BodySpec> out = new ArrayList<>(); out.add(primary);
        // nextInt's upper bound is exclusive, so the home system gets 9–13 planets and others get
        // 2–10; about 28% of systems gain a companion star.
        int planetCount = home ? r.nextInt(9, 14) : r.nextInt(2, 11); boolean binary = r.nextDouble() < .28;
        double templateMass = 3.0034900554444265E-6; double templateRadius = 192;
        double hz = Math.sqrt(StellarClimate.luminosity(primary));
        double a = home ? hz * r.nextDouble(.22, .28) : Math.max(hz * r.nextDouble(.18, .65), primary.radiusBlocks() * 8 / 4.508364648312666E06);
        double previousA = 0, previousM = 0, invPlane = r.nextDouble(-.35, .35);
        for (int p = 0; p < planetCount; p++) {
            boolean special = home && p == 2; boolean gas = !special && p > 2 && r.nextDouble() < .38;
            double radius = special ? templateRadius : gas ? r.nextDouble(450, 3000) : Math.exp(r.nextDouble(Math.log(4), Math.log(310)));
            // Mass scales with the cube of the radius relative to the template world, capped by the star's mass.
            double mass = special ? templateMass : Math.min(primary.mass() * .001,
                    templateMass * Math.pow(radius / templateRadius, 3.0) * r.nextDouble(gas ? .08 : .55, gas ? .24 : 1.4));
            // Each orbit is at least 1.55–2.15 times the previous one and also clears a
            // mutual-Hill-style gap. For two capped gas giants of mass 0.001·M, q ≈ 5·∛(0.002/3) ≈
            // 0.437, so the minimum ratio is 1.437/0.563·1.03 ≈ 2.63, which overrides the random
            // ratio.
            if (p > 0) { double q = 5 * Math.cbrt((previousM + mass) / (3 * primary.mass())); a = previousA * Math.max(r.nextDouble(1.55, 2.15), (1 + q) / (1 - q) * 1.03); }
            // These overrides run after spacing, so Aster always sits at hz and Sol-2 at 0.48·hz
            // whatever the spacing rule gave.
            if (special) a = hz; if (home && p == 1) a = hz * .48;
            a = Math.max(a, 6 * (primary.radiusBlocks() + radius) / 4.508364648312666E06);
            int localId = out.size(); String name = special ? "Aster" : (home ? "Sol-" : "World " + base.id() + "-") + (p + 1);
            long terrain = special ? base.bodies().stream().filter(b -> b.name().equals("Aster")).findFirst().orElseThrow().terrainSeed() : r.nextLong();
            out.add(body(base.id(), localId, name, UniverseCatalog.Kind.PLANET, 0, mass, radius, a, invPlane + r.nextDouble(-.035, .035), r.nextDouble(Math.TAU), terrain));
            // Keeps slots for the remaining planets and the companion, so the system never exceeds
            // 31 bodies and local ids stay within 0–30.
            int reserve = 31 - out.size() - (planetCount - p - 1) - (binary ? 1 : 0);
            int moons = special ? 1 : Math.min(reserve, r.nextInt(gas ? 4 : 3)); double hill = a * Math.cbrt(mass / (3 * primary.mass()));
            double previousSma = 0, previousMoonMass = 0;
            for (int moon = 0; moon < moons; moon++) {
                boolean luna = special && moon == 0; boolean major = gas && moon == 0 && r.nextDouble() < .12;
                double moonRadius = luna ? 52.35925286454246 : radius * r.nextDouble(major ? .18 : .025, major ? .25 : .14);
                double moonMass = luna ? 3.69430391114475e-08
                        : Math.min(mass * (major ? .025 : .0001),
                                templateMass * Math.pow(moonRadius / templateRadius, 3.0) * r.nextDouble(.6, 1.2));
                // Shrinks the radius when the mass was capped, so the implied density never falls
                // below 0.6 of the template world's.
                if (!luna) moonRadius = Math.min(moonRadius, templateRadius * Math.cbrt(moonMass / templateMass / .6));
                double moonA = luna ? 0.0025695552897999907 * r.nextDouble(.85, 1.15)
                        : Math.max(4 * (radius + moonRadius) / 4.508364648312666E06, hill * r.nextDouble(.045, .08));
                if (luna) moonA = Math.min(moonA, hill * .35);
                if (moon > 0) {
                    double q = 5 * Math.cbrt((moonMass + previousMoonMass) / (3 * mass));
                    // Once q reaches 0.8, the spacing factor (1+q)/(1−q) blows up, so no further
                    // moons are added.
                    if (q >= .8) break;
                    moonA = Math.max(moonA, previousSma * Math.max(1.8, (1 + q) / (1 - q) * 1.03));
                }
                // A moon beyond 0.38 of the Hill radius ends this planet's moon list instead of
                // being placed.
                if (moonA > hill * .38) break;
                long moonTerrain = luna ? base.bodies().stream().filter(b -> b.name().equals("Luna")).findFirst().orElseThrow().terrainSeed() : r.nextLong();
                out.add(body(base.id(), out.size(), luna ? "Luna" : name + " moon " + (moon + 1), UniverseCatalog.Kind.MOON, localId, moonMass, moonRadius, moonA, invPlane + r.nextDouble(-.15, .15), r.nextDouble(Math.TAU), moonTerrain));
                previousSma = moonA; previousMoonMass = moonMass;
            }
            previousA = a; previousM = mass;
        }
        // The companion orbits body 0 at 16–28 times the last planet's orbit, with 15–65% of the
        // primary's mass.
        if (binary) { double mass = primary.mass() * r.nextDouble(.15, .65); double radius = 20966.00219745723 * Math.pow(mass, 0.8); out.add(body(base.id(), out.size(), primary.name() + " B", UniverseCatalog.Kind.STAR, 0, mass, radius, Math.max(previousA * r.nextDouble(16, 28), 10 * (primary.radiusBlocks() + radius) / 4.508364648312666E06), invPlane + r.nextDouble(-.2, .2), r.nextDouble(Math.TAU), r.nextLong())); }
        return new UniverseCatalog.SystemSpec(base.id(), base.galaxy(), base.name(), base.xLightYears(), base.yLightYears(), base.zLightYears(), out);
    }
    private static UniverseCatalog.BodySpec body(int systemId, int local, String name, UniverseCatalog.Kind kind, int parent, double mass, double radius, double sma, double plane, double phase, long terrain) {
        // Systems below 16 keep their id in bits 32 and up; others pack the local id into the low
        // 5 bits, which the 31-body cap keeps in range.
        long id = systemId < 16 ? (1L << 48) | ((long)systemId << 32) | local : (1L << 61) | ((long)systemId << 5) | local;
        return new UniverseCatalog.BodySpec(id, name, kind, parent, mass, radius, sma, plane, phase, terrain);
    }
    private SeededArchitecture() {}
}
