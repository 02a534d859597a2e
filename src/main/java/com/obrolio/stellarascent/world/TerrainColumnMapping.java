package com.obrolio.stellarascent.world;

/** Vertical offset that maps a source terrain column into the playable world. */
public final class TerrainColumnMapping {
    public static int offset(int radius, int sea, int sourceSurface, double height,
            double edgeWeight, boolean wet) {
        // Wet columns pin the sea level to the radius; dry columns align the source surface with
        // the radius plus the weighted height.
        return wet ? radius - sea
                : radius + (int) Math.round(height * edgeWeight) - sourceSurface;
    }
    private TerrainColumnMapping() {}
}
