/*
 * Produces star surface colours. base tints the evolving stellar colour toward orange for red
 * giants and protostars. color then darkens that base with a seeded pattern over the surface
 * point, whose scale depends on the star's stage.
 */
package com.obrolio.stellarascent.universe;

public final class StellarAppearance {
    public static int base(UniverseCatalog.BodySpec star, double seconds) {
        int rgb = StellarClimate.stellarColor(star, seconds);
        StellarEvolution.Stage stage = StellarEvolution.view(star, seconds).stage();
        double weight = stage == StellarEvolution.Stage.RED_GIANT ? 0.55
                : stage == StellarEvolution.Stage.PROTOSTAR ? 0.25 : 0.0;
        int result = 0;
        // Blends each 8-bit channel separately; a blue of 255 at weight 0.55 becomes 146.
        for (int shift = 0, destination = 0xff7138; shift < 24; shift += 8) {
            result |= (int) Math.round((rgb >>> shift & 255) * (1.0 - weight) + (destination >>> shift & 255) * weight) << shift;
        }
        return result;
    }

    public static int color(UniverseCatalog.BodySpec star, double seconds, double x, double y, double z) {
        StellarEvolution.View view = StellarEvolution.view(star, seconds);
        long seed = ProceduralUniverse.mix(star.terrainSeed());
        // The mixed seed's low 16 bits give a per-star phase from 0 to 65.535.
        double phase = (seed & 0xffff) * 0.001;
        double scale = switch (view.stage()) {
            case RED_GIANT -> 14.0;
            case WHITE_DWARF, NEUTRON_STAR -> 105.0;
            default -> 43.0;
        };
        double cells = Math.sin(x * scale + phase) * Math.sin(y * scale * 1.13 - phase) * Math.cos(z * scale * 0.91 + phase);
        double broad = Math.sin(x * 3.0 + phase) * Math.cos(y * 4.0 - phase) * Math.sin(z * 5.0 + phase);
        // Clamped to 0.70–1.0, so the pattern only darkens.
        double shade = Math.clamp(0.90 + 0.11 * cells + 0.07 * broad, 0.70, 1.0);
        int rgb = base(star, seconds), result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= (int) Math.round((rgb >>> shift & 255) * shade) << shift;
        }
        return result;
    }

    private StellarAppearance() {
    }
}
