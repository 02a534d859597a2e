/*
 * Derives a planet's event and mob flags. The home planet gets a fixed set and airless planets get
 * none. Other planets draw each flag from a non-overlapping bit field of a seed hash, gated by
 * whether hostiles or animals are allowed at the given temperature.
 */
package com.obrolio.stellarascent.universe;

public record SpecialLife(
        boolean raids, boolean insomnia, boolean traders,
        boolean pillagerWorld, boolean phantomWorld,
        boolean withers, boolean dragons
) {
    public static SpecialLife of(PlanetEnvironment p, boolean home, double temperature) {
        if (home) return new SpecialLife(true, true, true, false, false, false, false);
        if (p.airless()) return new SpecialLife(false, false, false, false, false, false, false);
        long hash = ProceduralUniverse.mix(p.seed() ^ 0x4556454e54534cL);
        // Nonzero tests pass for 3 of the 4 field values; zero tests pass for 1 of 4, 1 of 32 or 1
        // of 4096 values.
        boolean hostile = p.allowsHostiles(temperature), friendly = p.allowsAnimals(temperature);
        // Each flag reads its own bit field of the hash; wider fields make the flag rarer.
        return new SpecialLife(
                hostile && (hash & 3L) != 0,
                hostile && ((hash >>> 2) & 3L) != 0,
                friendly && ((hash >>> 4) & 3L) == 0,
                hostile && ((hash >>> 6) & 31L) == 0,
                hostile && ((hash >>> 11) & 31L) == 0,
                hostile && ((hash >>> 16) & 4095L) == 0,
                hostile && ((hash >>> 28) & 4095L) == 0);
    }
}
