package com.obrolio.stellarascent.universe;

/**
 * Analytic atmosphere density and sky colour.
 */
public final class AtmosphereModel {
    /** Outer altitude of the thin atmosphere shell for a full-depth atmosphere. */
    public static final double OUTER_ALTITUDE = 2200;

    private AtmosphereModel() {
    }

    /** Exponential atmosphere that fades out towards the outer shell altitude. */
    public static double density(PlanetEnvironment planet, double gravity,
            double surfaceTemperature, double altitude) {
        if (!hasAir(planet)) {
            return 0;
        }
        // Depth is capped at 1, so a deeper atmosphere never raises the scale height or the fade
        // altitudes above their full-depth values.
        double depth = Math.min(1, planet.atmosphereDepth());
        // Gravity is floored at 0.08 and the result clamped to 160..900 before depth scaling; at
        // 288 K and gravity 1 this gives 420 × depth.
        double baseScale = Math.clamp(420 * (surfaceTemperature / 288)
                / Math.sqrt(Math.max(0.08, gravity)),
                160, 900) * depth;
        double outer = 1600 * depth;
        // The shell fades smoothly from 1 at 1600 × depth to 0 at 2200 × depth; at full depth the
        // fade spans 1600 to 2200.
        double shell = 1 - smooth((altitude - outer)
                / (outerAltitude(planet) - outer));
        // Negative altitude counts as the surface in the exponent, and the result stays within
        // 0..2.
        return Math.clamp(TerraformAtmospheres.pressure(planet)
                * Math.exp(-Math.max(0, altitude) / baseScale) * shell, 0, 2);
    }

    /**
     * Exponential scale height from planet radius, temperature and gravity.
     * Hotter atmospheres and weaker gravity spread material higher.
     */
    public static double scaleHeight(double gravity, double temperature,
            double radiusBlocks) {
        // The radius term is clamped to 640..24000 first; for example radius 16000, 288 K and
        // gravity 1 give 640.
        return Math.clamp(Math.clamp(radiusBlocks * 0.04, 640, 24_000)
                * Math.clamp(temperature / 288, 0.1, 8)
                / Math.max(0.08, gravity), 160, 96_000);
    }

    /** Twelve scale heights above the datum. */
    public static double outerAltitude(double gravity, double temperature, double radiusBlocks) {
        // The same twelve-scale-height limit is where the radius-aware density reaches zero.
        return scaleHeight(gravity, temperature, radiusBlocks) * 12;
    }

    /** Radius-aware scale height, thinned by the planet's atmosphere depth. */
    public static double scaleHeight(PlanetEnvironment planet, double gravity,
            double surfaceTemperature, double radiusBlocks) {
        return scaleHeight(gravity, surfaceTemperature, radiusBlocks)
                * planet.atmosphereDepth();
    }

    /** Twelve planet scale heights, or zero without air. */
    public static double outerAltitude(PlanetEnvironment planet, double gravity,
            double surfaceTemperature, double radiusBlocks) {
        return !hasAir(planet) ? 0 : 12 * scaleHeight(planet, gravity,
                surfaceTemperature, radiusBlocks);
    }

    /** Fixed outer shell altitude scaled by atmosphere depth, or zero without air. */
    public static double outerAltitude(PlanetEnvironment planet) {
        return !hasAir(planet) ? 0 : OUTER_ALTITUDE * Math.min(1, planet.atmosphereDepth());
    }

    /**
     * Atmospheric density from the radius-aware scale height, fading out
     * between ten and twelve scale heights.
     */
    public static double density(PlanetEnvironment planet, double gravity,
            double surfaceTemperature, double altitude, double radiusBlocks) {
        if (!hasAir(planet)) {
            return 0;
        }
        // h is the altitude measured in scale heights.
        double h = Math.max(0, altitude) / scaleHeight(planet, gravity,
                surfaceTemperature, radiusBlocks);
        // Full density up to 10 scale heights, zero from 12, matching the twelve-scale-height
        // outer altitude.
        double top = 1 - smooth((h - 10) / 2);
        return Math.clamp(TerraformAtmospheres.pressure(planet) * Math.exp(-h)
                * top, 0, 3);
    }

    public static double opticalDensity(double density) {
        // Optical density is four times the density.
        return density * 4;
    }

    public static double daylight(double sunUp) {
        // Zero when the sun is 0.12 or more below the horizon, full from 0.38 above it.
        return smooth((sunUp + 0.12) / 0.5);
    }

    /**
     * Sky colour from atmospheric scattering, tinted by geology dust and the
     * star colour, plus a forward-scattered sunset glow.
     */
    public static Color sky(PlanetEnvironment planet, double density, double sunUp,
            double viewUp, double sunView, int starColor) {
        double day = daylight(sunUp);
        // 1 when looking level, 0 when looking straight up or down.
        double horizon = Math.pow(1 - Math.abs(viewUp), 4);
        // A grazing view triples the optical path, so the horizon looks brighter and more
        // saturated.
        double path = 1 - Math.exp(-density * (1 + horizon * 2));
        double skyLight = path * day;

        // Dust blends between clear-air and dusty channel weights.
        double dust = switch (planet.geology()) {
            case DESERT, RED_ROCK -> 0.65;
            case BASALT -> 0.3;
            default -> 0.05;
        };
        double rayleigh = 0.75 * (1 + sunView * sunView);
        double red = (0.13 * (1 - dust) + 0.62 * dust
                + 0.14 * horizon) * rayleigh;
        double green = (0.38 * (1 - dust) + 0.34 * dust
                + 0.1 * horizon) * rayleigh;
        double blue = (0.82 * (1 - dust) + 0.16 * dust) * rayleigh;

        // The glow starts once the sun rises above -0.2 and fades out as full daylight arrives. It
        // is strongest when looking towards the sun and scales with density.
        double sunset = (1 - day) * smooth((sunUp + 0.2) / 0.2)
                * Math.pow(Math.max(0, sunView), 6) * density;
        // Star colour is read as packed 0xRRGGBB, with each channel normalised to 0..1.
        float r = (float) Math.clamp(red * skyLight
                * ((starColor >> 16) & 255) / 255
                + sunset * 0.65, 0, 1);
        float g = (float) Math.clamp(green * skyLight
                * ((starColor >> 8) & 255) / 255
                + sunset * 0.18, 0, 1);
        float b = (float) Math.clamp(blue * skyLight
                * (starColor & 255) / 255
                + sunset * 0.03, 0, 1);
        return new Color(r, g, b);
    }

    public record Color(float red, float green, float blue) {
    }

    public static boolean hasAir(PlanetEnvironment planet) {
        double pressure = TerraformAtmospheres.pressure(planet);
        // A planet flagged airless has air only when its terraformed pressure differs from its
        // base pressure.
        return pressure > 0 && (!planet.airless() || pressure != planet.pressure());
    }

    private static double smooth(double value) {
        // Smoothstep of the input clamped to 0..1: 0.5 maps to 0.5, and the ends are flat.
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }
}
