/*
 * Picks the vanilla life kept on a body from seeded per-candidate ranks. Animals pass two rare
 * filters, while vegetation is chosen by species, with a guarantee that every category and biome
 * group keeps at least one.
 */
package com.obrolio.stellarascent.world.ecology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/** Guarantees vegetation while making animals and regional variants sparse. */
public final class VanillaFaunaRoster {
    public record Candidate(String type, String category, String biome) {}
    private record Species(String type, String category) {}

    /** Choose the rare vanilla living-life subset. */
    public static Set<Candidate> select(long seed, Collection<Candidate> candidates) {
        var result = new HashSet<Candidate>();
        for (var item : candidates) {
            // The rank hashes only category and type, so this roughly 6 percent cut keeps or drops
            // a type in every biome at once.
            if (Math.floorMod(rank(seed, item), 100) >= 6) continue;
            // The second roll ranks a copy whose type includes the biome, under a different seed,
            // so surviving types appear in only about 22 percent of their biomes.
            var sample = new Candidate(item.type() + ":" + item.biome(),
                    item.category(), item.biome());
            if (Math.floorMod(rank(seed ^ 0x48414249544154L, sample), 100) < 22)
                result.add(item);
        }
        return Set.copyOf(result);
    }

    /** Choose vegetation species, keeping at least one per category and biome. */
    public static Set<Candidate> selectVegetation(long seed, Collection<Candidate> candidates) {
        var groups = new TreeMap<String, List<Candidate>>();
        // Groups are keyed by category and biome joined with a NUL character and built from a
        // deduplicated copy, so repeated candidates do not grow a group.
        for (var item : new HashSet<>(candidates))
            groups.computeIfAbsent(item.category() + "\0" + item.biome(),
                    k -> new ArrayList<>()).add(item);
        var selected = new HashSet<Species>();
        for (var item : candidates) {
            if (Math.floorMod(rank(seed, item), 100) < 60)
                selected.add(new Species(item.type(), item.category()));
        }
        // No local plant subcategory may disappear merely because of the rolls.
        for (var group : groups.values()) {
            // If the 60 percent roll kept no species in a group, the lowest-ranked member is
            // added, with ties broken by type name.
            if (group.stream().noneMatch(item -> selected.contains(
                    new Species(item.type(), item.category()))))
                selected.add(group.stream().min(Comparator.comparingLong(
                                (Candidate item) -> rank(seed, item))
                        .thenComparing(Candidate::type))
                        .map(item -> new Species(item.type(), item.category()))
                        .orElseThrow());
        }
        var result = new HashSet<Candidate>();
        // Selection is by species, so a chosen type is returned in every biome where it is listed,
        // not only in the group that forced it.
        for (var item : candidates)
            if (selected.contains(new Species(item.type(), item.category())))
                result.add(item);
        return Set.copyOf(result);
    }

    private static long rank(long seed, Candidate item) {
        // Applies a multiply-xor pass over the characters of category:type, then three
        // xor-shift-multiply mixing steps; the biome does not affect the result.
        long h = seed ^ 0x56414e494c4c4131L;
        for (char c : (item.category() + ":" + item.type()).toCharArray()) h = (h ^ c) * 0x100000001b3L;
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        return h ^ (h >>> 31);
    }
    private VanillaFaunaRoster() {}
}
