package com.obrolio.stellarascent.physics;

/** Shared bounded maths for the optical finder. Magnification scales the game's configured FOV. */
public final class CameraMagnification {
    public static final double MAX = 1.0e9;

    public static double clamp(double value) {
        // Non-finite zoom falls back to 1; others are held within 1 to MAX.
        return Double.isFinite(value) ? Math.clamp(value, 1.0, MAX) : 1.0;
    }

    /** Each scroll step doubles or halves the zoom, clamped before and after. */
    public static double zoom(double current, double scrollDelta) {
        // Steps are clamped to ±8, at most a factor of 256 each call; a non-finite delta leaves
        // the zoom unchanged.
        return clamp(clamp(current) * Math.pow(2.0, Double.isFinite(scrollDelta) ? Math.clamp(scrollDelta, -8, 8) : 0));
    }

    /** Bounds the configured base FOV. */
    public static float baseFov(float configured) {
        return Float.isFinite(configured) ? Math.clamp(configured, 30, 110) : 70;
    }

    /** Bounds the aspect ratio, defaulting to 16:9. */
    public static float aspect(float widthOverHeight) {
        return Float.isFinite(widthOverHeight) ? Math.clamp(widthOverHeight, .25f, 4) : 16f / 9f;
    }

    /** The base field of view narrowed by the zoom factor. */
    public static double fov(double configuredFovDegrees, double zoom) {
        // Scales the tangent of the half angle: 70 degrees at zoom 2 gives about 38.6 degrees.
        return Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(baseFov((float) configuredFovDegrees)) / 2) / clamp(zoom)));
    }

    private CameraMagnification() {
    }
}
