/*
 * Turns a planet environment into visual atmosphere numbers. The scale height is the physical one,
 * capped by a visual limit tied to the radius. Density is an exponential falloff from surface
 * pressure that fades to zero high up.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.AtmosphereModel;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.TerraformAtmospheres;

/** Visual atmosphere parameters for rendering. */
public final class AtmosphereAppearance {
    /** Atmosphere scale height, capped to a fraction of the radius that grows with atmosphere depth. */
    public static double scaleHeight(PlanetEnvironment profile, double planetGravity, double surfaceTemperature, double radius) {
        if (!AtmosphereModel.hasAir(profile) || !Double.isFinite(radius) || radius <= 0.0) {
            return 0.0;
        }
        // The cap is 0.006 times the square root of depth, clamped to between 0.0015 and 0.015 of
        // the radius. For example, depth 1 gives 0.006, so radius 1000 caps the scale height at 6.
        double visual = radius * Math.clamp(0.006 * Math.sqrt(profile.atmosphereDepth()), 0.0015, 0.015);
        return Math.min(AtmosphereModel.scaleHeight(profile, planetGravity, surfaceTemperature, radius), visual);
    }

    public static double density(PlanetEnvironment profile, double planetGravity, double surfaceTemperature,
                                 double metersAboveBase, double radius) {
        double scale = scaleHeight(profile, planetGravity, surfaceTemperature, radius);
        if (scale <= 0.0) {
            return 0.0;
        }
        // Altitude is measured in scale heights; negative heights count as the base.
        double altitude = Math.max(0.0, metersAboveBase) / scale;
        // A smoothstep fades density out between 10 and 12 scale heights. At 11, the raw value 0.5
        // stays 0.5 after smoothing.
        double dissolve = Math.clamp((altitude - 10.0) / 2.0, 0.0, 1.0);
        dissolve = dissolve * dissolve * (3.0 - 2.0 * dissolve);
        return Math.clamp(TerraformAtmospheres.pressure(profile) * Math.exp(-altitude) * (1.0 - dissolve), 0.0, 3.0);
    }

    private AtmosphereAppearance() {}
}
