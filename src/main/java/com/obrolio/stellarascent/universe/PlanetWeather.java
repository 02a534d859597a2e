/*
 * Computes weather for a planet as pure functions of its seed, orbit temperature, surface
 * direction, altitude and tick, so the same inputs always give the same state and nothing is
 * stored. sample builds a State from a latitude-adjusted temperature, a wetness factor and two
 * value-noise fields: one fixed field that places stationary storms and one that drifts with the
 * tick. summary averages sample over seven probe points into descriptive text. traits and
 * rareFront add seed-selected acid rain and gust fronts that switch on during part of a repeating
 * cycle, and initialClear and forced override a sampled State afterwards.
 */
package com.obrolio.stellarascent.universe;

/** Stateless, seed-derived planetary weather fields. */
public final class PlanetWeather {
    public record State(double temperature, double humidity, double clouds, double rain, double thunder,
                        boolean snow, double cloudHeight, double windX, double windZ,
                        boolean permanent, double acid, double gale) {}
    public record Summary(boolean clouds, String coverage, String common, String rare) {}

    /**
     * Before the tick reaches until, rain, thunder and acid are zeroed and permanent is cleared,
     * while clouds, wind and gale stay. From that tick on, base is returned unchanged.
     */
    public static State initialClear(State base, long tick, long until) {
        if (tick >= until) return base;
        return new State(base.temperature, base.humidity, base.clouds, 0, 0, base.snow,
            base.cloudHeight, base.windX, base.windZ, false, 0, base.gale);
    }

    /**
     * When acid is set, raises rain to at least 0.8, clouds to at least 0.85 and acid to at least
     * 0.8. When wind is set, multiplies both wind components by 12 and lifts gale to at least 1.
     * With both false, every value equals base.
     */
    public static State forced(State base, boolean wind, boolean acid) {
        double rain = acid ? Math.max(base.rain, 0.8) : base.rain;
        double clouds = acid ? Math.max(base.clouds, 0.85) : base.clouds;
        double gust = wind ? 12 : 1;
        return new State(base.temperature, base.humidity, clouds, rain, base.thunder, base.snow,
            base.cloudHeight, base.windX * gust, base.windZ * gust, base.permanent,
            acid ? Math.max(base.acid, 0.8) : base.acid,
            wind ? Math.max(base.gale, 1) : base.gale);
    }

    public record RareTraits(boolean acidRain, boolean strongWinds) {}
    /**
     * Both traits are off for original or airless planets. Otherwise each is decided by its own
     * seed hash, independently, giving about 8% of planets acid rain and 12% strong winds.
     */
    public static RareTraits traits(PlanetEnvironment p) {
        return new RareTraits(!p.original() && !p.airless()
                && unit(p.seed() ^ 0x414349445241494EL) < .08, !p.original() && !p.airless()
                && unit(p.seed() ^ 0x47414C4557494E44L) < .12);
    }
    /**
     * Returns a 0..1 event strength. The period is 36,000 to 84,000 ticks with a seeded offset,
     * and about 40% of cycles are skipped by a hash of the cycle number. In the rest, strength
     * ramps up over phase 0.65 to 0.71, holds at 1 until 0.83 and falls to 0 by 0.89.
     */
    public static double rareFront(long seed, double tick) {
        double period = 36_000 + unit(seed ^ 0x11) * 48_000;
        double t = tick / period + unit(seed ^ 0x25);
        double cycle = Math.floor(t), phase = t - cycle;
        if (unit(seed ^ (long) cycle * 73428767L) < .40) return 0;
        return smooth((phase - .65) / .06) * (1 - smooth((phase - .83) / .06));
    }

    public static Summary summary(PlanetEnvironment p, double orbitKelvin, double radius) {
        if (p.airless()) return new Summary(false, "None (airless)", "None", "None");
        double avg = 0, rain = 0, thunder = 0;
        // The probes are the origin and points at plus and minus 35% of the radius (at least 1) on
        // each axis. Each is sampled at altitude 0, tick 0, with rain allowed, and with biome
        // temperature 0.8, which adds no temperature offset.
        double r = Math.max(1, radius * .35);
        double[][] probes = {{0,0,0},{r,0,0},{-r,0,0},{0,r,0},{0,-r,0},{0,0,r},{0,0,-r}};
        for (double[] q : probes) {
            State s = sample(p, orbitKelvin, radius, q[0], q[1], q[2], 0, .8, true, 0);
            avg += s.clouds; rain += s.rain; thunder += s.thunder;
        }
        avg /= probes.length; rain /= probes.length; thunder /= probes.length;
        String coverage = avg < .08 ? "Clear" : avg < .30 ? "Sparse"
            : avg < .62 ? "Partly cloudy" : "Overcast";
        // Snow showers depends only on the orbit temperature, so any planet with mean rain of at
        // least 0.05 and an orbit below 273.15 K reports snow before rain strength is checked.
        String common = rain < .05 ? "Clear skies" : orbitKelvin < 273.15 ? "Snow showers"
            : rain < .30 ? "Light rain" : "Rain";
        // Heavy storms is chosen whenever mean rain exceeds 0.03, so a wet planet without thunder
        // still lists storms. The trait notes are appended to whichever label wins.
        String rare = thunder > .08 ? "Thunderstorms" : rain > .03 ? "Heavy storms"
            : "No severe weather";
        RareTraits traits = traits(p);
        if (traits.acidRain()) rare += "; green acid rain (Poison outdoors; seek shelter)";
        if (traits.strongWinds()) rare += "; strong gust fronts (push spacecraft)";
        // The clouds flag uses 0.02, a lower bound than Clear's 0.08, so a mean cover of 0.05
        // reads Clear while the flag is still true.
        return new Summary(avg > .02, coverage, common, rare);
    }

    /**
     * A fixed per-seed base wind from -1.7 to 1.7 on each axis. sample multiplies it by the gust
     * factor.
     */
    public static double cloudWindX(PlanetEnvironment p) { return (unit(p.seed()^0x39)*2-1)*1.7; }
    public static double cloudWindZ(PlanetEnvironment p) { return (unit(p.seed()^0x5D)*2-1)*1.7; }

    public static State sample(PlanetEnvironment p, double orbitKelvin, double radius,
                               double directionX, double directionY, double directionZ, double altitude,
                               double biomeTemperature, boolean climatePermitsRain, double tick) {
        // Latitude is the absolute y component over the vector length, so for a unit direction it
        // is 0 at the equator and 1 at a pole. Lengths below 1 are divided by 1 instead.
        double latitude = Math.abs(directionY) / Math.max(1,
            Math.sqrt(directionX * directionX + directionY * directionY + directionZ * directionZ));
        // Biome temperature 0.8 is neutral and each unit away shifts 18 K. Positive altitude cools
        // by 0.006 K per unit, so 1,000 up is 6 K colder.
        double temperature = orbitKelvin + (biomeTemperature - .80) * 18
            - Math.max(0, altitude) * .006;
        // Subtracting 48·(lat² − 1/3) warms the equator by 16 K and cools the poles by 32 K.
        // Because 1/3 is the mean of lat² over a sphere, the planet-wide average is unchanged.
        if (!p.original()) temperature -= 48 * (latitude * latitude - 1 / 3D);
        double windX = cloudWindX(p), windZ = cloudWindZ(p);
        // Cloud layer height is 1.2% of the radius clamped to 180..1,800, times a seeded factor of
        // 0.8..1.2. For example, radius 50,000 gives 600 before the factor.
        double layer = Math.clamp(radius * .012, 180, 1_800)
            * (.80 + unit(p.seed()^0x5B) * .40);
        if (p.airless()) return new State(temperature, 0, 0, 0, 0, false, layer,
            0, 0, false, 0, 0);
        double wet = switch (p.geology()) {
            case DESERT, RED_ROCK -> .20;
            case BASALT -> .30;
            default -> .85;
        };
        if (p.original()) wet = .85;
        // Wetness fades in between about 170 and 240 K, fades out between 325 and 380 K, and
        // reaches full strength at pressure 0.5.
        wet *= smooth((orbitKelvin - 170) / 70) * (1 - smooth((orbitKelvin - 325) / 55))
            * Math.min(1, p.pressure() * 2);
        // Noise cells span 18% of the radius clamped to 2,048..16,000, so weather systems scale
        // with planet size within those limits.
        double size = Math.clamp(radius * .18, 2_048, 16_000);
        long seed = p.seed() ^ 0xAF;
        // This fixed, tick-independent front is used only to place stationary storms. It is
        // replaced by the drifting front below.
        double front = noise(seed, directionX / size, directionY / size, directionZ / size);
        double stationaryChance = unit(p.seed() ^ 0x23DE);
        // Among non-original planets, about 4.5% are stormy everywhere. Up to 25% in total get
        // stationary storms where the fixed noise rises above about 0.57, reaching full strength
        // by 0.73. The rest have none.
        double stationary = p.original() ? 0
            : stationaryChance < .045 ? 1
            : stationaryChance < .25 ? smooth((front - .57) / .16) : 0;
        double drift = 18_000 + unit(p.seed() ^ 0x33D) * 60_000;
        // The drifting front moves one cell every 18,000 to 78,000 ticks on x and more slowly on y
        // and z, so fronts cross the planet over time.
        front = noise(p.seed() ^ 0x1C73,
            directionX / size + tick / drift,
            directionY / size - tick / (drift * 3),
            directionZ / size + tick / (drift * 2));
        double clouds = Math.clamp(wet * (.30 + front * 1.10 + stationary * .65), 0, 1);
        // Rain starts where the moving front passes 0.55 and reaches full wetness at 0.75.
        // Stationary storms guarantee at least wet × stationary.
        double rain = wet * smooth((front - .55) / .20);
        rain = Math.max(rain, wet * stationary);
        // Clouds are kept when rain is disallowed. Thunder then also ends at 0, because it scales
        // with rain and its stationary floor needs rain to be permitted.
        if (!climatePermitsRain) rain = 0;
        double thunder = rain * smooth((front - .68) / .15);
        thunder = Math.max(thunder, climatePermitsRain ? stationary * wet : 0);
        // Outside 235..350 K, rain and thunder are removed but clouds remain. The snow flag is
        // decided separately.
        if (temperature < 235 || temperature > 350) { rain = 0; thunder = 0; }
        RareTraits rareTraits = traits(p);
        // Acid rain needs the trait, permitted rain and a temperature of 273.15..350 K, and it is
        // scaled by wetness.
        double acid = rareTraits.acidRain() && climatePermitsRain && temperature >= 273.15
            && temperature <= 350 ? rareFront(p.seed() ^ 0x41434944, tick) * wet : 0;
        double wind = rareTraits.strongWinds() ? rareFront(p.seed() ^ 0x57494E44, tick) : 0;
        // Acid raises rain to its own strength and clouds to 90% of it.
        rain = Math.max(rain, acid); clouds = Math.max(clouds, acid * .90);
        // At full gale, the wind is multiplied by 9 to 17, oscillating with a period of about 521
        // ticks (2π·83).
        double gust = 1 + wind * (12 + 4 * Math.sin(tick / 83));
        windX *= gust; windZ *= gust;
        return new State(temperature, wet, clouds, Math.clamp(rain, 0, 1),
            Math.clamp(thunder, 0, 1), temperature < 273.15, layer, windX, windZ,
            stationary > .80 && wet > .30, acid, wind);
    }

    /**
     * Trilinear value noise: each of the eight lattice corners around the point is hashed to 0..1
     * and blended with smoothstep weights. The output therefore stays within 0..1 and is
     * continuous across cell borders.
     */
    public static double noise(long seed, double x, double y, double z) {
        long ax = (long)Math.floor(x), ay = (long)Math.floor(y), az = (long)Math.floor(z);
        double fx = smooth(x - ax), fy = smooth(y - ay), fz = smooth(z - az), out = 0;
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) for (int k = 0; k < 2; k++) {
            long lattice = seed ^ (ax + i) * 73428767L ^ (ay + j) * 912367L
                ^ (az + k) * 42317861L;
            out += unit(lattice) * (i == 0 ? 1 - fx : fx) * (j == 0 ? 1 - fy : fy)
                * (k == 0 ? 1 - fz : fz);
        }
        return out;
    }
    private static double unit(long seed) {
        // Keeps the top 53 bits of the mixed value to form a uniform double in [0, 1).
        return (ProceduralUniverse.mix(seed) >>> 11) * (1.0 / (1L << 53));
    }
    private static double smooth(double value) {
        // Smoothstep with clamping: inputs at or below 0 give 0, and inputs at or above 1 give 1.
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - value * 2);
    }

    private PlanetWeather() {}
}
