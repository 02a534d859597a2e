/*
 * Turns dayness, direct sun or moon visibility, and how open a spot is into a 0..15 sky light
 * level, and packs that level into the sky bits of a vanilla light value. Both estimators
 * smoothstep dayness over 0..0.25 and build an ambient floor from openness and path visibility.
 * They then lerp from that floor toward 15 by direct visibility times day.
 */
package com.obrolio.stellarascent.client;

/** Converts visible orbital light and local openness into vanilla light storage. */
public final class SunLighting {
    public static int sky(final double dayness, final double rayVisibility, final double openness,
            final double pathVisibility) {
        double day = Math.clamp(dayness / 0.25, 0.0, 1.0);
        // Smoothstep: a dayness of 0.125 gives day = 0.5.
        day = day * day * (3.0 - 2.0 * day);
        final double inheritedSky = (3.0 + day * 6.0)
            * (0.20 + 0.80 * Math.clamp(openness, 0.0, 1.0))
            * Math.clamp(pathVisibility, 0.0, 1.0);
        // Example: day 1, openness 1 and path 1 give a floor of 9. A ray visibility of 0.5 then
        // gives 9 + 6*0.5 = 12.
        return (int) Math.round(inheritedSky + (15.0 - inheritedSky)
            * Math.clamp(rayVisibility, 0.0, 1.0) * day);
    }

    public static int pack(final int vanillaWithoutSky, final int sky) {
        // The low 20 bits are kept as given, and the sky level, clamped to 0..15, is written from
        // bit 20 upward.
        return (vanillaWithoutSky & 0x000FFFFF) | (Math.clamp(sky, 0, 15) << 20);
    }

    public static int celestialSky(final double dayness, final double sunVisibility,
            final double openness, final double skyPathVisibility, final double sunAtmosphere,
            final double moonVisibility) {
        double day = Math.clamp(dayness / 0.25, 0.0, 1.0);
        day = day * day * (3.0 - 2.0 * day) * Math.clamp(sunAtmosphere, 0.0, 1.0);
        // Moonlight only counts as day fades out, adding up to 2 to the floor at full night.
        final double moonSky = (1.0 - day) * Math.clamp(moonVisibility, 0.0, 1.0) * 2.0;
        final double inheritedSky = (1.0 + day * 8.0 + moonSky)
            * (0.20 + 0.80 * Math.clamp(openness, 0.0, 1.0))
            * Math.clamp(skyPathVisibility, 0.0, 1.0);
        return (int) Math.round(inheritedSky + (15.0 - inheritedSky)
            * Math.clamp(sunVisibility, 0.0, 1.0) * day);
    }

    private SunLighting() {
    }
}
