/*
 * Converts a planet face and a tile offset into X and Z block positions, giving each planet-face
 * slot its own cell, and rounds coordinates to the nearest region origin.
 */
package com.obrolio.stellarascent.universe;

/**
 * Maps atlas addresses (planet, face, tile) to block coordinates on X and Z.
 */
public final class SourceAtlas {
    public static int nearestRegion(int value, int spacing, int origin) {
        // floorDiv rounds toward negative infinity, so halves round up: with a spacing of 8 and an
        // origin of 0, 12 goes to 16, 11 goes to 8 and -5 goes to -8.
        return Math.floorDiv(value - origin + spacing / 2, spacing) * spacing + origin;
    }

    public static int x(int planet, int face, int tile) {
        validate(planet, face);
        if (planet < 1024) {
            return tile + (planet == 0 ? face * 8192 : (planet * 6 + face) % 64 * 1024);
        }
        // Planets from 1024 upward use a separate 48-block grid.
        int column = (int)((planet * 6L + face) % 65536L);
        return -1_572_864 + column * 48 + tile;
    }

    public static int z(int planet, int face, int tile) {
        validate(planet, face);
        if (planet < 1024) {
            return tile + (planet == 0 ? 0 : ((planet * 6 + face) / 64 + 8) * 1024);
        }
        int row = (int)((planet * 6L + face) / 65536L % 32768L);
        return -1_800_000 + row * 48 + tile;
    }

    private static void validate(int planet, int face) {
        if (planet < 0 || face < 0 || face >= 6) {
            throw new IllegalArgumentException("Invalid atlas address");
        }
    }

    private SourceAtlas() {}
}
