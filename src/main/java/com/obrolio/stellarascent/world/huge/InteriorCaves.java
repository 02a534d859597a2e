package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetWeather;

/** Caves carved through the solid crust of generated barren bodies. */
final class InteriorCaves {
    /** Ground within this many blocks under the surface stays closed. */
    private static final double COVER = 8.0;
    /** Nothing is carved at or below this height, which keeps the obsidian floor whole. */
    private static final long FLOOR = -120L;

    /**
     * Whether the block at body point (x, y, z), at height h under a column whose surface lies at
     * height, is cave air. Tunnels run where two independent noise fields both pass their middle
     * value; rarer caverns open where a coarser field peaks.
     */
    static boolean air(long seed, double x, double y, double z, long h, double height) {
        // Nothing is carved at -120 or lower, or in the top 8 blocks of a column. With the surface
        // at 64, carving stops at 56.
        if (h <= FLOOR || h > height - COVER) return false;
        // Each field XORs its own constant into the seed, so the three fields differ.
        double a = PlanetWeather.noise(seed ^ 0x43415645L, x / 24.0, y / 24.0, z / 24.0);
        double b = PlanetWeather.noise(seed ^ 0x54554E4EL, x / 24.0, y / 24.0, z / 24.0);
        // Tunnels need both fields within 0.04 of 0.5 at once, which leaves thin tubes where the
        // two bands cross.
        if (Math.abs(a - 0.5) < 0.04 && Math.abs(b - 0.5) < 0.04) return true;
        // Dividing by 48 instead of 24 makes this field twice as coarse, so caverns are wider and
        // fewer.
        return PlanetWeather.noise(seed ^ 0x4341564EL, x / 48.0, y / 48.0, z / 48.0) > 0.8;
    }

    private InteriorCaves() {}
}
