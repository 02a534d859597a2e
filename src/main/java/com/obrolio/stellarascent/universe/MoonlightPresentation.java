package com.obrolio.stellarascent.universe;

/**
 * Brightness and opacity for drawing a moon either as a mesh or as a point
 * impostor.
 */
public final class MoonlightPresentation {
    /** Colour of the point impostor. */
    public static final int POINT_COLOR = 0x00DAE4F2;
    /** Core size of the point impostor, in pixels. */
    public static final double CORE_PIXELS = 1.15;
    /** Halo size of the point impostor, in pixels. */
    public static final double HALO_PIXELS = 1.9;
    /** Light floor for the unlit side. */
    public static final double NIGHT_LIGHT = 0.24;

    public static double faceLight(double reflectedLunarFraction, double localDaylight) {
        // The unlit side never drops below NIGHT_LIGHT; full reflection and daylight give 1.
        return NIGHT_LIGHT + (1.0 - NIGHT_LIGHT) * unit(reflectedLunarFraction) * unit(localDaylight);
    }

    /** Smoothstep fade-in of the mesh between 0.5 and 2 pixels of radius. */
    public static double meshOpacity(double padPixels) {
        // Padding of 0.5 pixels gives 0, 2 pixels gives 1, and 1.25 pixels gives 0.5.
        double raw = unit((padPixels - 0.5) / 1.5);
        return raw * raw * (3.0 - 2.0 * raw);
    }

    public static double pointOpacity(double radiusPixels, double phase,
                                      double sunlight,
                                      double skyVisibility, double sight) {
        double reflected = unit(phase) * unit(sunlight);
        // The point fades out as the mesh fades in, so the two together don't double the moon's
        // brightness.
        return 220.0 * faceLight(reflected, 1.0)
                * (0.40 + 0.60 * unit(skyVisibility))
                * unit(sight)
                * (1.0 - meshOpacity(radiusPixels));
    }

    private static double unit(double value) {
        // NaN and infinities become 0, so bad inputs hide the moon instead of propagating.
        return Double.isFinite(value) ? Math.clamp(value, 0.0, 1.0) : 0.0;
    }

    private MoonlightPresentation() {}
}
