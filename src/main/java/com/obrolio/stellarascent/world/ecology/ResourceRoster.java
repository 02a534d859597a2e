/*
 * Deterministically picks a seed-dependent subset of resource ids, holding from zero up to six of
 * them. Duplicates collapse in the TreeSet, and ids are ranked by a seeded hash with the id itself
 * as the tie-break, so the result does not depend on input order.
 */
package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/** Deterministic subset selection over resource ids. */
public final class ResourceRoster {
    public static List<String> select(long seed, Collection<String> candidates) {
        var unique = new TreeSet<>(candidates);
        if (unique.isEmpty()) return List.of();
        int maximum = Math.min(6, unique.size());
        // floorMod over maximum + 1 makes the count range 0..maximum inclusive, so non-empty input
        // can still give an empty list.
        int count = Math.floorMod(ProceduralUniverse.mix(
                seed ^ 0x5245534f55524345L), maximum + 1);
        return unique.stream().sorted(Comparator.comparingLong(
                        (String id) -> ProceduralUniverse.mix(seed ^ id.hashCode()))
                .thenComparing(id -> id)).limit(count).toList();
    }

    private ResourceRoster() {}
}
