/*
 * Chooses up to 81 16-block columns around a surface hit. The columns are a disc around the hit
 * cell plus 3×3 patches at steps back along the ray. A HashSet removes overlaps. Sorting by
 * squared distance to the hit cell, then by u and v, gives a deterministic nearest-first order.
 */
package com.obrolio.stellarascent.client;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** Selects optical columns around a hit and back along the ray, nearest first. */
final class OpticalColumnPlan {
    record Cell(long u, long v) {}

    /** @param radius focal radius in columns around the hit, clamped to 1..4 */
    static List<Cell> select(double hitU, double hitV, double rayU, double rayV, int radius) {
        // Flooring before floorDiv keeps negatives in the lower cell, so hitU=-0.5 maps to cell
        // -1.
        long u = Math.floorDiv((long) Math.floor(hitU), 16), v = Math.floorDiv((long) Math.floor(hitV), 16);
        HashSet<Cell> cells = new HashSet<>();
        radius = Math.clamp(radius, 1, 4);
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++)
            if (Math.hypot(x, z) <= radius + .5) cells.add(new Cell(u + x, v + z));
        // Twenty-seven steps from 16 to 224 blocks, subtracting the ray, so the cells trail back
        // toward the viewer.
        for (int distance = 16; distance <= 224; distance += 8) {
            long a = Math.floorDiv((long) Math.floor(hitU - rayU * distance), 16),
                    b = Math.floorDiv((long) Math.floor(hitV - rayV * distance), 16);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                cells.add(new Cell(a + x, b + z));
        }
        // Any cell outside the disc has squared distance of at least 21. Even at radius 4, the 69
        // disc cells all sort ahead of it and survive the 81 limit.
        return cells.stream()
                .sorted(Comparator.comparingLong((Cell c) -> (c.u - u) * (c.u - u) + (c.v - v) * (c.v - v))
                        .thenComparingLong(Cell::u).thenComparingLong(Cell::v))
                .limit(81).toList();
    }

    private OpticalColumnPlan() {}
}
