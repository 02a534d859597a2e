package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.GalacticModel;

import java.util.ArrayList;

public final class BlackHoleVisibility {
    /** Angular radius of the emitting horizon from the interactive optical camera. */
    public static double projectedRadius(double horizon, double distance) { return 128 * horizon / distance; }

    /**
     * Conversion factor from light-years to the distance unit of GalacticModel.horizon;
     * emissionRadii mixes both.
     */
    private static final double LY = 63_241.077;

    /** Shell radii from the nucleus edge inward, shrinking 32x per step, ending just outside the horizon. */
    public static double[] emissionRadii(double mass) {
        double outer = nucleusRadiusLY(mass) * LY;
        double inner = 64 * GalacticModel.horizon(mass);
        ArrayList<Double> r = new ArrayList<>();
        // Shells at the outer radius and each step divided by 32 stay strictly above inner; inner
        // is then appended, so the result always ends at 64 horizon radii, even if outer is
        // already inside it.
        for (double x = outer; x > inner; x /= 32) r.add(x);
        r.add(inner);
        return r.stream().mapToDouble(Double::doubleValue).toArray();
    }

    public static double nucleusRadiusLY(double mass) {
        // Scales with the cube root of mass relative to 4.3e6; that mass gives 300, and the result
        // is held between 100 and 1,800 ly.
        return Math.clamp(300 * Math.cbrt(mass / 4.3e6), 100, 1_800);
    }

    /** Smoothstep fade from 0 at the centre to 1 at the given radius. */
    public static double insideFade(double distanceLY, double radiusLY) {
        // Clamped so distances beyond the radius give exactly 1; a zero radius yields NaN or
        // infinity before clamping.
        double t = Math.clamp(distanceLY / radiusLY, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Within a pixel of the best angle the nearer target wins; otherwise the smaller angle wins. */
    public static boolean preferTarget(double angle, double distance, double bestAngle, double bestDistance,
                                       double pixelAngle) {
        return Math.abs(angle - bestAngle) <= pixelAngle ? distance < bestDistance : angle < bestAngle;
    }

    private BlackHoleVisibility() {}
}
