/*
 * Models each star's life from its catalog mass. Per-star coefficients are computed once into a
 * cache, and a seeded birth age places the star on its track. view turns elapsed simulation
 * seconds into an age, which atAge maps to a stage with mass, radius and temperature. evolve
 * carries the track's mass change into simulated states. Seeds derive from terrainSeed, so a given
 * star always gets the same metallicity and birth age.
 */
package com.obrolio.stellarascent.universe;

import java.util.SplittableRandom;

public final class StellarEvolution {
    public static final double UNIVERSE_AGE_YEARS = 1.38e10;

    public enum Stage { PROTOSTAR, MAIN_SEQUENCE, RED_GIANT, WHITE_DWARF, SUPERNOVA, NEUTRON_STAR, BLACK_HOLE }

    public record View(Stage stage, double mass, double radiusBlocks, double temperature, String suffix) {
        public double luminosity() {
            return Math.pow(radiusBlocks / 20_966.00219745723, 2)
                    * Math.pow(temperature / 5_772.0, 4);
        }
    }

    private record Coefficients(UniverseCatalog.BodySpec star, double main, double giant,
                                double normal, double temperature, double finalMass,
                                double dwarfRadius, double holeRadius,
                                boolean birthReady, double birthAge) {
        Coefficients withBirth(double age) {
            return new Coefficients(star, main, giant, normal, temperature, finalMass,
                    dwarfRadius, holeRadius, true, age);
        }
    }

    /** Small per-thread direct-mapped cache of track coefficients, keyed by star identity. */
    private static final ThreadLocal<Coefficients[]> COEFFICIENTS = ThreadLocal.withInitial(() -> new Coefficients[64]);

    private static Coefficients coefficients(UniverseCatalog.BodySpec star) {
        Coefficients[] entries = COEFFICIENTS.get();
        int slot = System.identityHashCode(star) & 63;
        Coefficients value = entries[slot];
        // Hits only for the same object; a colliding star overwrites the slot.
        if (value != null && value.star == star) return value;
        double m = star.mass();
        // The giant phase lasts 10% of main-sequence life below mass 8 and 3% from mass 8 up.
        double main = lifetime(star), giant = main * (star.mass() < 8 ? .1 : .03);
        double solar = 20_966.00219745723;
        double normal = solar * Math.pow(m, .8);
        double luminosity = m < .43 ? .23 * Math.pow(m, 2.3) : m < 2 ? Math.pow(m, 4) : m < 20 ? 1.5 * Math.pow(m, 3.5) : 3_200 * m;
        double temp = 5_772 * Math.pow(luminosity / Math.pow(normal / solar, 2), .25);
        // For example, mass 1 leaves 0.503, masses from 8 to 25 leave 1.4, and 25 and up keep 15%.
        double finalMass = m < 8 ? Math.min(m, Math.clamp(.109 * m + .394, .45, 1.35))
                : m < 25 ? 1.4 : m * .15;
        double dwarfMass = Math.min(m, finalMass);
        // The radius shrinks toward zero as dwarf mass nears 1.44.
        double dwarfRadius = m < 8 ? solar * .0112 * Math.sqrt(Math.pow(1.44 / dwarfMass, 2 / 3.0) -
                Math.pow(dwarfMass / 1.44, 2 / 3.0)) : 0;
        double holeRadius = !(m < 25) ? GalacticModel.horizon(finalMass) * 4.508364648312666E06 : 0;
        value = new Coefficients(star, main, giant, normal, temp, finalMass, dwarfRadius, holeRadius, false, 0);
        entries[slot] = value;
        return value;
    }

    /** Seeded metallicity between 0.004 and 0.030. */
    public static double metallicity(UniverseCatalog.BodySpec star) {
        // The >>> 11 keeps 53 bits and 0x1.0p-53 maps them into [0, 1), so 0.030 itself is never
        // returned.
        return .004 + .026 * ((ProceduralUniverse.mix(star.terrainSeed() ^ 0x2dbL) >>> 11) * 0x1.0p-53);
    }

    /** Main-sequence lifetime in years, scaled by metallicity. */
    private static double lifetime(UniverseCatalog.BodySpec star) {
        double m = Math.max(.08, star.mass());
        // Mass 1 at metallicity 0.02 gives 1e10 years.
        return Math.max(3e6, 1e10 * Math.pow(m, -2.5)) * Math.pow(metallicity(star) / .02, .12);
    }

    public static double lifetimeYears(UniverseCatalog.BodySpec star) {
        return coefficients(star).main;
    }

    public static double giantYears(UniverseCatalog.BodySpec star) {
        return coefficients(star).giant;
    }

    public static double birthAgeYears(UniverseCatalog.BodySpec star) {
        Coefficients value = coefficients(star);
        // The result is stored back into the slot as birthReady, so later calls skip the random
        // draws.
        if (value.birthReady) return value.birthAge;
        double age = birthAge(star, value.main, value.giant);
        COEFFICIENTS.get()[System.identityHashCode(star) & 63] = value.withBirth(age);
        return age;
    }

    private static double birthAge(UniverseCatalog.BodySpec star, double life, double giant) {
        var r = new SplittableRandom(ProceduralUniverse.mix(star.terrainSeed() ^ 0x53544152414745L));
        double choice = r.nextDouble();
        if (star.name().equals("Sol")) return Math.min(4.6e9, life * .46);
        if (choice < 1e-5 && star.mass() >= 8 && life + giant < UNIVERSE_AGE_YEARS) return life + giant + .01;
        // Tiers are cumulative on choice, and each needs its stage to be reachable within
        // UNIVERSE_AGE_YEARS; a draw that fails that condition falls through to the next test.
        if (choice < .001 && life + giant < UNIVERSE_AGE_YEARS)
            return life + giant + r.nextDouble(0, Math.min(1e9, UNIVERSE_AGE_YEARS - life - giant));
        if (choice < .002 && life < UNIVERSE_AGE_YEARS)
            return life + r.nextDouble(0, Math.min(giant, UNIVERSE_AGE_YEARS - life));
        // Gives a negative age, which atAge reports as a protostar.
        if (choice < .0021) return -r.nextDouble(1, Math.min(1e6, life * .001));
        return r.nextDouble(.01, .9) * Math.min(life, UNIVERSE_AGE_YEARS);
    }

    public static View view(UniverseCatalog.BodySpec star, double elapsedSeconds) {
        if (star.kind() != UniverseCatalog.Kind.STAR || !Double.isFinite(elapsedSeconds) || elapsedSeconds < 0)
            throw new IllegalArgumentException("Invalid stellar track");
        // 438,000 seconds advance one year of stellar age, so one day of 86,400 s is about 0.197
        // years.
        return atAge(star, birthAgeYears(star) + elapsedSeconds / 438_000.0);
    }

    public static View atAge(UniverseCatalog.BodySpec star, double age) {
        Coefficients track = coefficients(star);
        double m = star.mass(), main = track.main, giant = track.giant, solar = 20_966.00219745723;
        double normal = track.normal, temp = track.temperature;
        if (age < 0) return new View(Stage.PROTOSTAR, m, normal * 3, 3_000, " (protostar)");
        if (age < main) return new View(Stage.MAIN_SEQUENCE, m, normal, temp, "");
        double finalMass = track.finalMass;
        if (age < main + giant) {
            // Smoothstep with flat ends; at f = 0.5, s = 0.5 and a giant's radius is 100.5 times
            // normal.
            double f = (age - main) / giant, s = f * f * (3 - 2 * f);
            // Below mass 0.5 there is no giant: radius and temperature stay the same, and only
            // mass falls toward the remnant.
            if (m < .5) return new View(Stage.MAIN_SEQUENCE, m + (finalMass - m) * s, normal, temp, "");
            return new View(Stage.RED_GIANT, m + (((m >= 8) ? m * .9 : finalMass) - m) * s,
                    normal * (1 + 199 * s), temp + (3_500 - temp) * s, " (red giant)");
        }
        double cooling = age - main - giant;
        if (m < 8) {
            finalMass = Math.min(m, finalMass);
            double radius = track.dwarfRadius;
            return new View(Stage.WHITE_DWARF, finalMass, radius,
                    Math.max(3, 100_000 * Math.pow(1 + cooling / 100_000.0, -.28)), " (white dwarf)");
        }
        // Stars of mass 8 and up spend their first cooling year as a supernova.
        if (cooling < 1) return new View(Stage.SUPERNOVA, finalMass, normal * 100, 15_000, " (supernova)");
        if (m < 25) return new View(Stage.NEUTRON_STAR, finalMass,
                solar * 12 / 695_700.0, Math.max(3, 1_000_000 * Math.pow(1 + cooling / 1_000.0, -.5)), " (neutron star)");
        // Temperature 0 makes View.luminosity 0 and stellarColor black.
        return new View(Stage.BLACK_HOLE, finalMass, track.holeRadius, 0, " (stellar black hole)");
    }

    public static OrbitalGravity.State[] evolve(UniverseCatalog.SystemSpec spec, OrbitalGravity.State[] states,
                                                double from, double to) {
        // Shallow copy: untouched entries share the input's State objects.
        OrbitalGravity.State[] out = states.clone();
        for (int i = 0; i < out.length; i++) {
            // States must align with spec.bodies(); skips non-stars and stars with zero, negative
            // or NaN simulated mass.
            if (spec.bodies().get(i).kind() != UniverseCatalog.Kind.STAR || !(out[i].mass() > 0)) continue;
            var body = spec.bodies().get(i);
            var state = out[i];
            // A negative from uses the catalog mass, since view rejects negative seconds.
            double previous = from < 0 ? body.mass() : view(body, from).mass();
            // Scales by the track's ratio, so a simulated 1.02 whose track falls from 1.0 to 0.9
            // becomes 0.918.
            double mass = state.mass() * view(body, to).mass() / previous;
            out[i] = new OrbitalGravity.State(mass, state.x(), state.y(), state.z(), state.vx(), state.vy(), state.vz());
        }
        return out;
    }

    private StellarEvolution() {
    }
}
