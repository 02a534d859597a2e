/*
 * Maps a discovery category name to an ARGB accent colour, grouping related categories; any
 * unlisted category gets the default colour.
 */
package com.obrolio.stellarascent.client;

/** The scanner's accent colour for each discovery category. */
final class ScannerPalette {
    /**
     * A null category throws, since a String switch needs a value.
     */
    static int accent(String category) {
        return switch (category) {
            case "player", "alien", "mob" -> 0xFFD69DFF;
            case "plant" -> 0xFF93DF8B;
            case "biome", "planet", "moon" -> 0xFF69CFFF;
            case "structure" -> 0xFFFFB56B;
            case "star", "asteroid" -> 0xFFFFDF85;
            case "nebula", "black_hole" -> 0xFFEE92CE;
            default -> 0xFF79E5DC;
        };
    }

    private ScannerPalette() {}
}
