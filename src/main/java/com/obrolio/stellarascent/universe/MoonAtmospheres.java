/*
 * Adjusts sampled surface pressure by body: stars and the body named Luna get zero and non-moons
 * keep it. Moons are either boosted when large, heavy and above 0.57, or cut to 0.4% or 4% by
 * radius.
 */
package com.obrolio.stellarascent.universe;

/** Scales sampled surface pressure for moons; stars and Luna have none. */
public final class MoonAtmospheres {
    private MoonAtmospheres() {}

    public static double pressure(UniverseCatalog.BodySpec body, double sampledPressure) {
        if (body.kind() == UniverseCatalog.Kind.STAR || body.name().equals("Luna")) return 0.0;
        if (body.kind() != UniverseCatalog.Kind.MOON) return sampledPressure;
        double escapeSquared = body.mass() / 3.0034900554444265e-06 / (body.radiusBlocks() / 192.0);
        if (body.radiusBlocks() >= 45.0 && escapeSquared >= .08 && sampledPressure > .57) {
            // For example, 0.6 becomes 0.4 + 0.03·40 = 1.6.
            return .4 + (sampledPressure - .57) * 40.0;
        }
        return sampledPressure * (body.radiusBlocks() < 40.0 ? .004 : .04);
    }
}
