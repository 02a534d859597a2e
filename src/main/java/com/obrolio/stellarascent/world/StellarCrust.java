/*
 * Deterministic crust generator: height() gives the surface level for a face coordinate, and
 * material() classifies each voxel against that height. Both are pure functions of their
 * arguments, so the same seed and position always produce the same material.
 */
package com.obrolio.stellarascent.world;

/** Cosmic-scale crust at huge-planet scales: obsidian shell, fissures, and exposed lava/magma. */
public final class StellarCrust {
    public enum Material { AIR, OBSIDIAN, CALCITE, MAGMA, LAVA }

    public static int height(long seed, int face, int u, int v) {
        double phase = (seed & 0xffffL) * 0.001 + face * 2.3;
        // The sine-cosine product stays within ±1, so the surface ranges from 59 to 67 around 63.
        return 63 + (int) Math.round(4 * Math.sin(u * 0.045 + phase) * Math.cos(v * 0.045 - phase));
    }

    public static Material material(long seed, int face, int u, int y, int v) {
        int top = height(seed, face, u, v);
        if (y > top) return Material.AIR;
        if (y == top) {
            // Keeps the top solid obsidian in the square |u|,|v| < 8 whatever the fissure pattern.
            if (Math.abs(u) < 8 && Math.abs(v) < 8) return Material.OBSIDIAN;
            double fissure = Math.sin(u * 0.14 + v * 0.11 + face + (seed & 0xffL) * 0.03);
            return fissure > 0.68 ? Material.LAVA : fissure > -0.6 ? Material.MAGMA : Material.OBSIDIAN;
        }
        // Three blocks under the top are always obsidian.
        if (y > top - 4) return Material.OBSIDIAN;
        // Cavities span y 26 to 43 where the pattern exceeds 0.45; below 32 they are filled with
        // lava, and above that they are air.
        if (y > 25 && y < 44 && Math.sin(u * 0.08) * Math.cos(v * 0.08) > 0.45) return y < 32 ? Material.LAVA : Material.AIR;
        // A hash of u, v, y and face, taken modulo 23, scatters magma above y 20.
        if (y > 20 && Math.floorMod(u * 31 + v * 17 + y * 13 + face, 23) == 0) return Material.MAGMA;
        return Material.OBSIDIAN;
    }

    private StellarCrust() {}
}
