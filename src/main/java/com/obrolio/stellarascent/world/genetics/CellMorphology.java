/*
 * Builds a reproducible cell picture from a seed and a set of trait strings. Each distinct trait
 * gets a lattice site inside an elliptical cell and a style derived only from its name, and random
 * grains are scattered inside the same ellipse. The same seed and trait set always give the same
 * layout, and a trait gets the same style in every cell.
 */
package com.obrolio.stellarascent.world.genetics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.SplittableRandom;
import java.util.TreeSet;

/** Deterministic layout of a cell's trait structures and grains. */
public final class CellMorphology {
    public record Style(long seed, int family, int colour, int lobes, double phase) {}
    public record Structure(String trait, double x, double y, double angle, Style style) {}
    public record Grain(double x, double y, double radius) {}
    public record Cell(long seed, boolean plant, List<Structure> structures, List<Grain> grains) {}

    public static final double RADIUS = 19;
    private static final int[] COLOURS = {0xFFF5BA70, 0xFF78E7C5, 0xFFB8A4F4, 0xFFF38FA2,
            0xFFA9D96D, 0xFF72C9EF, 0xFFEEDB81, 0xFFE9A1E7};

    public static long hash(String value) {
        long h = 0xcbf29ce484222325L;
        // XORs in each UTF-16 char and multiplies, letting the product wrap; the result depends
        // only on the string.
        for (int i = 0; i < value.length(); i++) h = (h ^ value.charAt(i)) * 0x100000001b3L;
        return h;
    }

    public static Style style(String trait) {
        long h = hash(trait);
        SplittableRandom r = new SplittableRandom(h);
        // Family ranges over 0 to 7, lobes over 4 to 8 and phase over [0, 2π), all fixed by the
        // trait's hash.
        return new Style(h, r.nextInt(8), COLOURS[r.nextInt(COLOURS.length)],
                4 + r.nextInt(5), r.nextDouble() * Math.PI * 2);
    }

    public static Cell create(long globalSeed, boolean plant, Collection<String> traits) {
        SplittableRandom r = new SplittableRandom(globalSeed);
        ArrayList<Structure> structures = new ArrayList<>();
        // Sorting and removing duplicates makes placement independent of the input order; a
        // repeated trait gets one structure.
        TreeSet<String> unique = new TreeSet<>(traits);
        ArrayList<double[]> slots = new ArrayList<>();
        // The jitter is drawn from r before the grains, so changing this order would move every
        // grain.
        double jitterX = r.nextDouble(-1, 1), jitterY = r.nextDouble(-1, 1);
        // Try progressively tighter hexagonal lattices until there is a site for every structure,
        // skipping sites too close to the offset region around (-65, 20).
        for (double spacing : new double[] {50, 44, 42, 40}) {
            slots.clear();
            // Row height is spacing·√3/2, about 43.3 at spacing 50, and odd rows shift half a
            // spacing to form a hexagonal grid.
            double row = spacing * Math.sqrt(3) / 2;
            for (int y = -8; y <= 8; y++) for (int x = -11; x <= 11; x++) {
                double px = (x + (y & 1) * .5) * spacing + jitterX, py = y * row + jitterY;
                if (inside(px, py) && Math.hypot((px + 65) / 1.2, py - 20) >= 109.0) slots.add(new double[] {px, py});
            }
            if (slots.size() >= unique.size()) break;
        }
        // The shuffle uses its own Random seeded the same way, so it does not advance r and leaves
        // the grains unchanged.
        Collections.shuffle(slots, new Random(globalSeed));
        // Reached only when even the 40-unit lattice has fewer sites than distinct traits.
        if (unique.size() > slots.size()) throw new IllegalArgumentException("Too many cell structures to place safely: " + unique.size());
        int index = 0;
        for (String trait : unique) {
            double[] slot = slots.get(index++);
            // Prefixes are stripped only for styling, so "plant:x", "mob:x" and "x" look alike but
            // remain separate structures.
            Style style = style(trait.startsWith("plant:") ? trait.substring(6)
                    : trait.startsWith("mob:") ? trait.substring(4) : trait);
            structures.add(new Structure(trait, slot[0], slot[1], style.phase(), style));
        }
        ArrayList<Grain> grains = new ArrayList<>();
        // There are 180 attempts and only points inside the cell are kept, so the grain count
        // varies with the seed.
        for (int i = 0; i < 180; i++) {
            double x = r.nextDouble(-418, 418), y = r.nextDouble(-282, 282);
            if (inside(x, y)) grains.add(new Grain(x, y, r.nextDouble(1.3, 3.8)));
        }
        return new Cell(globalSeed, plant, List.copyOf(structures), List.copyOf(grains));
    }

    /**
     * Semi-axes are 420 and 282, cut to 90% of the ellipse equation; (400, 0) scores about 0.907
     * and falls outside.
     */
    public static boolean inside(double x, double y) { return x * x / 176400.0 + y * y / 79524.0 < .90; }

    private CellMorphology() {}
}
