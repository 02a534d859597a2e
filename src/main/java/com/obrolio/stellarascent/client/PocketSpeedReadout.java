/*
 * Formats a speed as short text and draws it as the middle of three centered lines in a 64×64 ARGB
 * pixel array. Glyphs come from a 5×7 bitmap map.
 */
package com.obrolio.stellarascent.client;

import java.util.Locale;
import java.util.Map;

/** Renders a speed readout into a 64×64 ARGB pixel grid using a 5×7 font. */
public final class PocketSpeedReadout {
    /**
     * Each glyph is seven rows of five characters separated by '/'. A '1' marks a lit pixel.
     */
    private static final Map<Character, String> GLYPHS = Map.ofEntries(
            Map.entry('0', "01110/10001/10011/10101/11001/10001/01110"),
            Map.entry('1', "00100/01100/00100/00100/00100/00100/01110"),
            Map.entry('2', "01110/10001/00001/00010/00100/01000/11111"),
            Map.entry('3', "11110/00001/00001/01110/00001/00001/11110"),
            Map.entry('4', "00010/00110/01010/10010/11111/00010/00010"),
            Map.entry('5', "11111/10000/10000/11110/00001/00001/11110"),
            Map.entry('6', "01110/10000/10000/11110/10001/10001/01110"),
            Map.entry('7', "11111/00001/00010/00100/01000/01000/01000"),
            Map.entry('8', "01110/10001/10001/01110/10001/10001/01110"),
            Map.entry('9', "01110/10001/10001/01111/00001/00001/01110"),
            Map.entry('S', "01111/10000/10000/01110/00001/00001/11110"),
            Map.entry('P', "11110/10001/10001/11110/10000/10000/10000"),
            Map.entry('A', "01110/10001/10001/11111/10001/10001/10001"),
            Map.entry('C', "01111/10000/10000/10000/10000/10000/01111"),
            Map.entry('E', "11111/10000/10000/11110/10000/10000/11111"),
            Map.entry('B', "11110/10001/10001/11110/10001/10001/11110"),
            Map.entry('/', "00001/00001/00010/00100/01000/10000/10000"),
            Map.entry('.', "00000/00000/00000/00000/00000/00110/00110"),
            Map.entry('-', "00000/00000/00000/11111/00000/00000/00000")
    );

    public static String format(double speed) {
        // NaN, infinite and negative speeds all show as "--".
        if (!Double.isFinite(speed) || speed < 0) return "--";
        // The cutoff sits at 999.95 because anything higher rounds to "1000.0". 999.94 shows as
        // "999.9".
        if (speed < 999.95) return String.format(Locale.ROOT, "%.1f", speed);
        if (speed < 999_999.5) return String.format(Locale.ROOT, "%.0f", speed);
        // For example, 1.5e6 formats as "1.50e+06" and splits into "1.50" and "+06". parseInt
        // accepts the plus sign, giving "1.50E6". The exponent is read from the rounded text, so
        // 9.999e9 already reads as exponent 10.
        String[] parts = String.format(Locale.ROOT, "%.2e", speed).split("e");
        int exponent = Integer.parseInt(parts[1]);
        if (exponent < 10) return parts[0] + "E" + exponent;
        // Two-digit exponents drop one decimal to keep the text short.
        parts = String.format(Locale.ROOT, "%.1e", speed).split("e");
        exponent = Integer.parseInt(parts[1]);
        if (exponent < 100) return parts[0] + "E" + exponent;
        // From exponent 100 up, zero decimals are used, so 1e100 becomes "1E100".
        return String.format(Locale.ROOT, "%.0e", speed).replace("e+", "E");
    }

    public static int[] pixels(String value) {
        // Unset entries stay 0, which is fully transparent.
        int[] pixels = new int[64 * 64];
        // Each line is 7 rows tall, so the lines fill rows 17–23, 29–35 and 41–47.
        line(pixels, "SPACE", 17, 0xff439e9b);
        line(pixels, value, 29, 0xff8cfff0);
        line(pixels, "B/S", 41, 0xff63c9c2);
        return pixels;
    }

    private static void line(int[] pixels, String text,
                             int y, int color) {
        // Each glyph takes 5 pixels plus a 1-pixel gap, with no gap after the last. For example,
        // "SPACE" is 29 wide and starts at x = 17.
        int pixelWidth = text.length() * 6 - 1;
        int x = (64 - pixelWidth) / 2;
        for (int i = 0; i < text.length(); i++) {
            String glyph = GLYPHS.get(text.charAt(i));
            // Characters without a glyph draw nothing but still take their 6-pixel slot.
            if (glyph == null) continue;
            for (int row = 0; row < 7; row++)
                for (int col = 0; col < 5; col++)
                    if (glyph.charAt(row * 6 + col) == '1')
                        pixels[(y + row) * 64 + x + i * 6 + col] = color;
        }
    }

    private PocketSpeedReadout() {}
}
