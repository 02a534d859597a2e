/*
 * Decides which structure ids appear on one layer of a body. The home body keeps every candidate,
 * while other bodies roll a per-layer richness and then an independent percentage test for each
 * id.
 */
package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/** Independent deterministic structure presence for each planetary layer. */
public final class StructureRoster {
    public static Set<String> select(long seed, int layer, boolean home,
            Collection<String> candidates) {
        var sorted = new TreeSet<>(candidates);
        if (home) return Set.copyOf(sorted);
        // Mixing the layer into the seed gives each layer its own richness and picks for the same
        // body seed.
        seed ^= layer * 1374496517L;
        int richness = Math.floorMod(ProceduralUniverse.mix(seed), 6);
        if (richness == 0) return Set.of();
        var out = new TreeSet<String>();
        // Richness 1..5 gives thresholds of 42 to 90 percent; richness 0, one value in six, has
        // already returned no structures.
        int threshold = 30 + richness * 12;
        for (var id : sorted) {
            if (Math.floorMod(ProceduralUniverse.mix(seed ^ id.hashCode()), 100) < threshold)
                out.add(id);
        }
        // Keep small samples from becoming accidentally barren.
        if (out.isEmpty() && richness >= 3 && !sorted.isEmpty()) out.add(sorted.first());
        return Set.copyOf(out);
    }
    private StructureRoster() {}
}
