/*
 * Derives terrain, atmosphere and wildlife settings for a catalog body from its terrain seed, then
 * turns them into surface heights, spawning permissions and preview colors. of looks a body up in
 * a bounded, access-ordered cache and otherwise runs create, which draws the values from a
 * SplittableRandom seeded with the mixed terrain seed. The body named Aster gets the vanilla
 * values. The instance methods read only the record's fields and the passed temperature or sample,
 * so equal parameters give equal answers.
 */
package com.obrolio.stellarascent.universe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SplittableRandom;

/** Procedural surface parameters for a body. Aster stays vanilla; every other
 *  body gets seed-derived shape, geology, fauna, biome and atmosphere values. */
public record PlanetEnvironment(
        long seed,
        Shape shape,
        Geology geology,
        Fauna fauna,
        boolean singleBiome,
        String biome,
        double relief,
        double seaOffset,
        double albedo,
        double greenhouse,
        double pressure,
        double textureScale,
        double atmosphereDepth
) {
    public PlanetEnvironment(
            long seed,
            Shape shape,
            Geology geology,
            Fauna fauna,
            boolean singleBiome,
            String biome,
            double relief,
            double seaOffset,
            double albedo,
            double greenhouse,
            double pressure,
            double textureScale
    ) {
        // Defaults the atmosphere depth to a neutral 1.
        this(
                seed,
                shape,
                geology,
                fauna,
                singleBiome,
                biome,
                relief,
                seaOffset,
                albedo,
                greenhouse,
                pressure,
                textureScale,
                1D
        );
    }

    public enum Shape { VANILLA, FLAT, AMPLIFIED, ROLLING, RIDGED }
    public enum Geology { TEMPERATE, DESERT, BASALT, RED_ROCK, CHALK, GLACIAL }
    public enum Fauna { BALANCED, LIFELESS, NO_ANIMALS, HOSTILE, PEACEFUL }

    /** Biome identifiers as vanilla registry paths. */
    public static final String[] BIOMES = {
            "plains", "forest", "birch_forest", "dark_forest", "taiga", "old_growth_pine_taiga",
            "jungle", "bamboo_jungle", "savanna", "desert", "badlands", "wooded_badlands",
            "snowy_plains", "ice_spikes", "snowy_taiga", "frozen_ocean", "deep_frozen_ocean",
            "ocean", "warm_ocean", "swamp", "mangrove_swamp", "cherry_grove", "meadow",
            "flower_forest", "mushroom_fields", "windswept_hills", "stony_peaks"
    };

    /**
     * Access order together with removeEldestEntry makes this a least-recently-used cache that
     * drops the longest-unused body once it holds more than 256.
     */
    private static final Map<UniverseCatalog.BodySpec, PlanetEnvironment> CACHE =
            new LinkedHashMap<>(128, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<UniverseCatalog.BodySpec, PlanetEnvironment> entry) {
                    return size() > 256;
                }
            };

    /**
     * Synchronized because an access-ordered LinkedHashMap reorders itself even on lookups, so
     * unsynchronized concurrent calls could corrupt it.
     */
    public static synchronized PlanetEnvironment of(UniverseCatalog.BodySpec body) {
        return CACHE.computeIfAbsent(body, PlanetEnvironment::create);
    }

    /** Neutral parameters matching vanilla terrain. */
    public static PlanetEnvironment vanilla(long seed) {
        // VANILLA shape, TEMPERATE geology, relief 1 and sea offset 0 make original() true, and
        // pressure 1 keeps the body from being airless.
        return new PlanetEnvironment(seed, Shape.VANILLA, Geology.TEMPERATE,
                Fauna.BALANCED, false, "plains", 1, 0, .30, 33, 1, 1);
    }

    private static PlanetEnvironment create(UniverseCatalog.BodySpec body) {
        // Aster keeps vanilla parameters.
        if (body.name().equals("Aster")) return vanilla(body.terrainSeed());
        // The draws below come from this one stream in a fixed order, so adding, removing or
        // reordering a draw changes every later value for existing seeds.
        SplittableRandom random = new SplittableRandom(
                ProceduralUniverse.mix(body.terrainSeed() ^ 0x50_4c_41_4e_45_54L));
        // Moons sample a thinner pressure range than other bodies.
        double sampledPressure = body.kind() == UniverseCatalog.Kind.MOON
                ? random.nextDouble(0, .6) : random.nextDouble(0, 3);
        // Stars count as airless whatever their sample, which makes their fauna LIFELESS.
        boolean airlessByChance = sampledPressure < .08 || body.kind() == UniverseCatalog.Kind.STAR;
        // Greenhouse and the final fauna check use this adjusted pressure, not the raw sample.
        double pressure = MoonAtmospheres.pressure(body, sampledPressure);
        Shape shape = Shape.values()[random.nextInt(Shape.values().length)];
        Geology geology = Geology.values()[random.nextInt(Geology.values().length)];
        // When airlessByChance holds no fauna draw is taken, so single, biome and later values
        // come from a different point in the stream than for a body with air.
        Fauna fauna = airlessByChance ? Fauna.LIFELESS
                : Fauna.values()[random.nextInt(Fauna.values().length)];
        boolean single = random.nextDouble() < .40;
        String biome = BIOMES[random.nextInt(BIOMES.length)];
        double relief = random.nextDouble(.6, 2.8);
        double seaOffset = random.nextDouble(-18, 25);
        double albedo = random.nextDouble(.12, .65);
        // Scales with the adjusted pressure, so a pressure of 0.5 gives a value between 6 and 16.
        double greenhouse = pressure * random.nextDouble(12, 32);
        double textureScale = random.nextDouble(.5, 3.5);
        // A separate stream keeps this draw from shifting the main sequence; drawing the logarithm
        // uniformly spreads depths log-uniformly from 0.15 to 3.5, so about 60 percent fall below
        // 1.
        double atmosphereDepth = Math.exp(new SplittableRandom(ProceduralUniverse.mix(
                body.terrainSeed() ^ 0x41_54_4d_4f_44_45_50_54L)).nextDouble(Math.log(.15), Math.log(3.5)));
        // Fauna is forced to LIFELESS again whenever the adjusted pressure is airless, even if the
        // raw sample was not.
        return new PlanetEnvironment(body.terrainSeed(), shape, geology, pressure < .08
                ? Fauna.LIFELESS : fauna, single, biome, relief,
                seaOffset, albedo,
                greenhouse, pressure, textureScale, atmosphereDepth);
    }

    /** True when terrain shape, geology, relief and sea level are unchanged from vanilla. */
    public boolean original() {
        return shape == Shape.VANILLA && geology == Geology.TEMPERATE
                && relief == 1 && seaOffset == 0;
    }

    /** Converts a vanilla surface height into this body's surface height
     *  relative to sea level 63. */
    public double surface(int oldY, int x, int z) {
        // Height above sea level 63, so a vanilla height of 80 gives 17.
        double h = oldY - 63D;
        // A per-seed phase taken from the low 16 bits of the seed, between 0 and 65.535.
        double flow = ((seed & 0xffff) * 0.001D);
        // wave stays within [-1, 1]; a larger textureScale packs the ripples closer together.
        double wave = Math.sin(x * 0.017D * textureScale + flow)
                * Math.cos(z * 0.019D * textureScale - flow);
        return switch (shape) {
            case VANILLA -> h;
            // Ignores the vanilla height and puts every column at the sea offset.
            case FLAT -> seaOffset;
            // Example: h = 100 with relief 2 gives 320, clamped to 190.
            case AMPLIFIED -> Math.clamp(h * relief * 1.6D, -36D, 190D);
            // Example: h = 20, wave 0.5, relief 1 and sea offset 0 give 6.4 + 7 = 13.4.
            case ROLLING -> h * 0.32D + wave * 14D * relief + seaOffset;
            // Math.abs keeps the ridges at or above the scaled height, adding up to 42 times
            // relief.
            case RIDGED -> h * 0.70D + Math.abs(wave) * 42D * relief + seaOffset;
        };
    }

    /**
     * The same 0.08 threshold create uses to force lifeless fauna.
     */
    public boolean airless() { return pressure < .08; }

    public boolean allowsAnimals(double equilibriumK) {
        // Needs air, a temperature strictly between 235 and 325 K, and BALANCED or PEACEFUL fauna.
        return !airless() && equilibriumK > 235 && equilibriumK < 325
                && (fauna == Fauna.BALANCED || fauna == Fauna.PEACEFUL);
    }

    public boolean allowsHostiles(double equilibriumK) {
        // Of the five fauna values only BALANCED and HOSTILE pass, and only below 750 K.
        return !airless() && fauna != Fauna.LIFELESS && fauna != Fauna.NO_ANIMALS
                && fauna != Fauna.PEACEFUL && equilibriumK < 750;
    }

    /** Cheap surface color for previews. */
    public int previewColor(long sample, double equilibriumK) {
        // Cold bodies are checked first, then hot ones; in each, a sample whose low two bits are
        // zero gets the first color.
        if (equilibriumK < 270) return (sample & 3L) == 0 ? 0x88BDD2 : 0xDFE7EC;
        if (equilibriumK > 650) return (sample & 3L) == 0 ? 0xDF5B18 : 0x38333A;
        // Between those temperatures, samples whose low three bits are 0 or 1 get this color when
        // pressure exceeds 0.08; all others fall through to the geology color.
        if (((sample & 7L) < 2) && pressure > .08) return 0x275A81;
        // TEMPERATE varies with whether the body is airless and GLACIAL with whether it is below
        // 280 K; the other geologies each return one fixed color.
        return switch (geology) {
            case TEMPERATE -> airless() ? 0x847D71 : 0x477447;
            case DESERT -> 0xCDB780;
            case BASALT -> 0x55535C;
            case RED_ROCK -> 0xA75E3D;
            case CHALK -> 0xCDC9B4;
            case GLACIAL -> equilibriumK < 280 ? 0xBDD5DF : 0x738989;
        };
    }
}
