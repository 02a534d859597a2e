package com.obrolio.stellarascent.world.flora;

/** Procedural surface patterns for flora textures, chosen by pattern index. */

public final class FloraPattern {

    /** Samples pattern {@code pattern} (taken modulo 32) at texture coordinates {@code u}, {@code v}. */
    public static double sample(int pattern, double u, double v) {
        // floorMod maps any index, negative ones included, into 0..31, so -1 picks pattern 31, the
        // default branch.
        return switch (Math.floorMod(pattern, 32)) {
            // Java's % keeps the sign of the dividend, so for negative coordinates these repeating
            // cells fold differently than for positive ones; the patterns are only periodic as
            // intended for non-negative u and v.
            case 0  -> Math.sin(u * 0.70 + Math.abs(v % 16.0 - 8.0) * 0.40);          //midrib + chevrons
            case 1  -> Math.sin(u * 0.35) * Math.cos(v * 0.40);                        //negative space
            case 2  -> Math.sin((u + v) * 0.42);                                       //scalloped bands
            case 3  -> Math.cos(Math.hypot(u % 12.0 - 6.0, v % 12.0 - 6.0) * 0.8);     //stomata
            case 4  -> Math.sin(v * 0.30 + Math.sin(u * 0.20));                        //warped venation
            case 5  -> Math.cos(u * 0.30) * Math.cos(v * 0.70);                        //grain
            case 6  -> Math.cos(u * 0.70 + Math.sin(v * 0.18) * 2.0);                  //wavy veins
            case 7  -> Math.sin(v * 0.60 + Math.abs(u % 20.0 - 10.0) * 0.55);          //multi-spine herringbone
            case 8  -> Math.cos(Math.hypot(u % 18.0 - 9.0, v % 18.0 - 9.0) * 1.6);     //leopard spots
            case 9  -> Math.sin(Math.atan2(v % 24.0 - 12.0, u % 24.0 - 12.0) * 5.0);   //leaf rosette
            // Centred on (64, 64); patterns 10 and 22 assume a texture space about 128 units wide,
            // so smaller coordinates show only one corner of the rings.
            case 10 -> Math.cos(Math.hypot(u - 64.0, v - 64.0) * 0.22);                //marbling
            case 11 -> Math.sin(u * 0.21 + v * 0.31 + Math.sin(v * 0.51) * 2.0);       //flow bands
            case 12 -> Math.cos(u * 0.80) * 0.5 + Math.cos(v * 0.80) * 0.5;            //crosshatch
            // These threshold patterns return two fixed levels rather than a smooth wave, which
            // gives hard-edged regions: 0.95 and -0.5 here.
            case 13 -> Math.sin(u * 0.20) * Math.sin(v * 0.20) > 0.0 ? 0.95 : -0.5;    //domain blobs
            // Alternate 8-unit rows shift u by 5, half the 10-unit period, so the bands are offset
            // like staggered brickwork.
            case 14 -> Math.cos((u + ((int) (v / 8.0) % 2) * 5) % 10.0 * 0.63) * Math.cos(v * 0.39); //savanna bands
            case 15 -> Math.cos(v * 0.90 + Math.sin(u * 0.13));                        //marsh ripple
            case 16 -> Math.sin(u * 0.55 + Math.cos(v * 0.55) * 3.0);                  //vein mesh
            case 17 -> Math.cos(Math.hypot(u % 20.0 - 10.0, v % 16.0 - 8.0) * 0.40);   //soft stomata
            case 18 -> Math.sin(u * 0.18) * 0.45 + Math.cos(v * 0.11) * 0.55;          //cellular
            case 19 -> Math.cos(u * 0.24 + v * 0.24) * Math.cos(u * 0.24 - v * 0.24);  //hairline grid
            case 20 -> Math.cos(v * 0.30 + Math.sin(u * 0.12) * 5.0);                  //lacework
            case 21 -> Math.sin(u % 16.0 * 0.60 + v % 16.0 * 0.20);                    //cracked earth
            case 22 -> Math.sin(Math.atan2(v - 64.0, u - 64.0) * 11.0 + Math.hypot(u - 64.0, v - 64.0) * 0.30); //eye
            case 23 -> Math.cos(u * 0.43 + v * 0.16) * Math.sin(v * 0.61);             //grassland
            // Maps a product of magnitudes in 0..1 onto -1..1, the same range as the sine-based
            // patterns.
            case 24 -> Math.abs(Math.sin(u * 0.25)) * Math.abs(Math.cos(v * 0.31)) * 2.0 - 1.0; //corduroy
            case 25 -> Math.cos(u * 0.50 + Math.abs(v % 14.0 - 7.0) * 0.75);           //feather
            case 26 -> Math.sin(v * 0.17) * Math.sin(u * 0.63) + 0.3 * Math.cos(u * 0.10); //warped grid
            case 27 -> Math.cos(Math.hypot(u % 28.0 - 14.0, v % 28.0 - 14.0) * 0.30
                    + Math.atan2(v % 28.0 - 14.0, u % 28.0 - 14.0) * 3.0);             //pinwheel
            case 28 -> Math.sin(u * 0.08 + v * 0.08) > 0.6 ? Math.cos(v * 1.1) : -0.8; //islands
            case 29 -> Math.sin(u * 0.93 + v * 0.73) * Math.cos(u * 0.17 - v * 0.29);  //woven
            case 30 -> Math.cos(u * 0.40) + Math.cos(v * 0.30) > 0.8 ? 0.98 : -0.2;    //tartan
            default -> Math.cos(v * 0.22 + Math.sin(u * 0.22 + Math.sin(v * 0.09) * 3.0) * 4.0); //turing
        };
    }

    private FloraPattern() {}
}
