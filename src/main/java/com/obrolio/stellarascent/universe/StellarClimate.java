/*
 * Derives stellar luminosity, temperature and colour, plus planetary equilibrium temperature.
 * Overloads that take seconds read the evolving track from StellarEvolution.view; the others use
 * only catalog mass and radius. temperature(data, entry) measures the live distance to body 0 in
 * the saved simulation and passes it to the time-based overload.
 */
package com.obrolio.stellarascent.universe;

public final class StellarClimate {
    public static double luminosity(UniverseCatalog.BodySpec star, double seconds) {
        return StellarEvolution.view(star, seconds).luminosity();
    }

    public static double stellarTemperature(UniverseCatalog.BodySpec star, double seconds) {
        return StellarEvolution.view(star, seconds).temperature();
    }

    public static int stellarColor(UniverseCatalog.BodySpec star, double seconds) {
        double t = stellarTemperature(star, seconds);
        // Zero temperature, which the black-hole view reports, maps to black.
        return t == 0 ? 0x000000 : t < 3_800 ? 0xffb16a : t < 5_500 ? 0xffe0a6 : t < 7_500 ? 0xfff4df : t < 12_000 ? 0xd9e7ff : 0xaac9ff;
    }

    public static double temperature(PlanetEnvironment profile, UniverseCatalog.BodySpec star, double distanceAU, double seconds) {
        // Floors distance at the star's radius converted from blocks, so a body inside the star
        // gets the value at the star's surface.
        double d = Math.max(distanceAU, StellarEvolution.view(star, seconds).radiusBlocks() / 4.508364648312666E06);
        // For example, luminosity 1 and albedo 0.3 at distance 1 give 278.3·0.7^0.25 ≈ 254.6 K
        // before greenhouse; the result is clamped to 3–20,000 K.
        return Math.clamp(278.3 * Math.pow(luminosity(star, seconds) * (1 - profile.albedo()) / (d * d), 0.25)
                + profile.greenhouse(), 3.0, 20_000.0);
    }

    public static double luminosity(UniverseCatalog.BodySpec star) {
        double m = star.mass();
        // Broken power-law mass-luminosity relation in solar units.
        double main = m < 0.43 ? 0.23 * Math.pow(m, 2.3)
                : m < 2.0 ? Math.pow(m, 4.0)
                : m < 20.0 ? 1.5 * Math.pow(m, 3.5)
                : 3_200 * m;
        double baseline = 20_966.00219745723 * Math.pow(m, 0.8);
        double expansion = star.radiusBlocks() / baseline;
        // A star more than three times the main-sequence radius for its mass gets at least a
        // radius-squared luminosity with a fixed temperature factor, as in View.luminosity.
        return expansion > 3 ? Math.max(main, Math.pow(star.radiusBlocks() / 20_966.00219745723, 2.0)
                * Math.pow(0.6063756063756064, 4)) : main;
    }

    public static double temperature(PlanetEnvironment profile, UniverseCatalog.BodySpec star, double distanceAU) {
        if (!Double.isFinite(distanceAU) || distanceAU < 0) throw new IllegalArgumentException("Invalid stellar distance");
        double d = Math.max(distanceAU, star.radiusBlocks() / 4.508364648312666E06);
        return Math.clamp(278.3 * Math.pow(luminosity(star) * (1 - profile.albedo()) / (d * d), 0.25)
                + profile.greenhouse(), 3.0, 20_000.0);
    }

    public static double temperature(UniverseSavedData data, UniverseRegistry.Entry entry) {
        if (entry.spec().kind() == UniverseCatalog.Kind.STAR) return stellarTemperature(entry.spec(), data.seconds());
        UniverseCatalog.SystemSpec system = data.catalog().system(entry.system());
        // Uses simulated positions rather than catalog orbits, treating index 0 as the star.
        OrbitalGravity.State body = data.body(entry.system(), entry.body());
        OrbitalGravity.State star = data.body(entry.system(), 0);
        // A star with zero simulated mass gives the 3 K floor.
        if (star.mass() == 0) return 3.0;
        return temperature(PlanetEnvironment.of(entry.spec()), system.bodies().getFirst(),
                Math.sqrt(sq(body.x() - star.x()) + sq(body.y() - star.y()) + sq(body.z() - star.z())),
                data.seconds());
    }

    public static double gravity(UniverseCatalog.BodySpec body) {
        // Gravity is relative to a body of radius 192 whose mass equals the constant; that body
        // gives exactly 1.0.
        return body.mass() / 3.0034900554444265e-06 / sq(body.radiusBlocks() / 192.0);
    }

    public static double stellarTemperature(UniverseCatalog.BodySpec body) {
        return 5_772.0 * Math.pow(luminosity(body) / sq(body.radiusBlocks() / 20_966.00219745723), 0.25);
    }

    public static int stellarColor(UniverseCatalog.BodySpec body) {
        double t = stellarTemperature(body);
        return t < 3_800 ? 0xffb16a : t < 5_500 ? 0xffe0a6 : t < 7_500 ? 0xfff4df : t < 12_000 ? 0xd9e7ff : 0xaac9ff;
    }

    public static boolean freezes(double kelvin) { return kelvin < 270.15; }

    /**
     * From 270.15 to 276.15 K, both freezes and melts return false.
     */
    public static boolean melts(double kelvin) { return kelvin > 276.15; }

    private static double sq(double v) { return v * v; }

    private StellarClimate() {
    }
}
