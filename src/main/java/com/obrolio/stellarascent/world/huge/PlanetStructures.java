/*
 * Builds a filtered view of the structure set lookup for a planet level. It first keeps sets in
 * which at least one structure allows a biome the biome source can produce. It then passes their
 * ids to StructureRoster.select with seed, layer and home, and keeps only the ids returned.
 * Listing and key lookup expose only those sets. Tag methods delegate unchanged.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.world.ecology.StructureRoster;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class PlanetStructures {
    public static HolderLookup<StructureSet> select(
            HolderLookup<StructureSet> lookup, BiomeSource biomes, long seed, int layer, boolean home) {
        Set<Holder<Biome>> available = biomes.possibleBiomes();
        // A set is compatible when any of its structures lists any biome in the source's possible
        // biomes.
        List<Holder.Reference<StructureSet>> compatible = lookup.listElements()
                .filter(h -> h.value().structures().stream().anyMatch(s -> s.structure().value().biomes()
                        .stream().anyMatch(available::contains)))
                .toList();
        // Ids are passed as resource location strings, and the result is matched back by the same
        // strings.
        Set<String> selected = StructureRoster.select(seed, layer, home,
                compatible.stream().map(h -> h.key().location().toString()).toList());
        List<Holder.Reference<StructureSet>> entries = compatible.stream()
                .filter(h -> selected.contains(h.key().location().toString()))
                .toList();
        return new HolderLookup<>() {
            @Override
            public Stream<Holder.Reference<StructureSet>> listElements() {
                return entries.stream();
            }

            @Override
            public Optional<Holder.Reference<StructureSet>> get(ResourceKey<StructureSet> key) {
                // A registered set that was not kept looks absent here.
                return lookup.get(key).filter(entries::contains);
            }

            @Override
            public Stream<HolderSet.Named<StructureSet>> listTags() {
                // Tags are not filtered, so a tag can still resolve to sets left out of
                // listElements.
                return lookup.listTags();
            }

            @Override
            public Optional<HolderSet.Named<StructureSet>> get(TagKey<StructureSet> key) {
                return lookup.get(key);
            }
        };
    }

    private PlanetStructures() {
    }
}
