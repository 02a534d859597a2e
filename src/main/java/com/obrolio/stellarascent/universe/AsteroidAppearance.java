/*
 * Pure shading helpers: a phase-angle brightness, a size-to-distance coverage fraction and a
 * material colour with a metallic tint.
 */
package com.obrolio.stellarascent.universe;

/** Pure geometry and material-only approach shading for the planted asteroid field. */
public final class AsteroidAppearance {
    public static double pointLight(double phaseCosine, double stellarMix) {
        double mu = Math.clamp(phaseCosine, -1.0, 1.0);
        double angle = Math.acos(mu);
        // Cosine 1 gives phase 1 and cosine -1 gives 0, so brightness runs from 0.045 plus 0.6367
        // times the clamped stellar mix down to a 0.045 floor.
        double phase = (Math.sin(angle) + (Math.PI - angle) * mu) / Math.PI;
        return 0.045 + 0.6366666666666666 * phase * Math.clamp(stellarMix, 0.0, 1.0);
    }

    /** Squared size-to-pixel ratio, clamped to [0, 1]. */
    public static double coverage(double instanceRadius, double instanceDistance) {
        // Radius 4 at distance 20 gives (4/8)^2 = 0.25; the result reaches 1 once the radius is
        // 0.4 of the distance.
        return Math.clamp(Math.pow(instanceRadius / (instanceDistance * 0.4), 2.0), 0.0, 1.0);
    }

    public static int color(int materialColor, double shade, double metal) {
        double bounded = Math.clamp(metal, 0.0, 1.0);
        // Full metal adds 210, 65 and 12 to the shaded red, green and blue, each capped at 255.
        int red = (int) Math.clamp(((materialColor >> 16) & 0xFF) * shade + bounded * 210.0, 0.0, 255.0);
        int green = (int) Math.clamp(((materialColor >> 8) & 0xFF) * shade + bounded * 65.0, 0.0, 255.0);
        int blue = (int) Math.clamp((materialColor & 0xFF) * shade + bounded * 12.0, 0.0, 255.0);
        return (red << 16) | (green << 8) | blue;
    }

    private AsteroidAppearance() {
    }
}
