package com.obrolio.stellarascent.client;

import java.awt.Color;

/// Beam colours of the beacon and trailer screens as hue, saturation and brightness, each in
/// [0, 1], and their packed 0xRRGGBB form.
final class BeaconColours {
    private BeaconColours() {}

    /// One beam colour; hue wraps around at 1.
    record Hsv(double hue, double saturation, double brightness) {
        int rgb() { return BeaconColours.rgb(hue, saturation, brightness); }
    }

    /// Splits a packed 0xRRGGBB colour (any alpha byte ignored) into hue, saturation and brightness.
    static Hsv hsv(int rgb) {
        // Each channel is masked, so an alpha byte cannot leak into red.
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, null);
        return new Hsv(hsb[0], hsb[1], hsb[2]);
    }

    /// Packs hue, saturation and brightness into 0xRRGGBB without an alpha byte.
    static int rgb(double hue, double saturation, double brightness) {
        // Hue is not clamped: only its fraction counts, so 1.25 gives the same colour as 0.25. The
        // mask drops the 0xFF alpha byte that HSBtoRGB sets.
        return Color.HSBtoRGB((float) hue, (float) Math.clamp(saturation, 0, 1), (float) Math.clamp(brightness, 0, 1)) & 0xFFFFFF;
    }
}
