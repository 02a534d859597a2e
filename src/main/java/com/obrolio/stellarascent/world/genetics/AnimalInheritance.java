/*
 * Wraps an NBT lineage tag as an immutable value. The constructor copies it, removes the plant and
 * animal genome overlays, decodes the traits once and caches the hash, so equality and hashing
 * depend only on the remaining lineage data.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/** Defensively copied creature lineage with its decoded traits. */
public final class AnimalInheritance {
    public static final AnimalInheritance EMPTY = new AnimalInheritance(new CompoundTag());
    private final CompoundTag dna;
    private final Set<AlienTraits.Trait> traits;
    private final int hash;

    public AnimalInheritance(CompoundTag source) {
        dna = source.copy();
        // Plant and animal genome overlays are not part of the lineage itself.
        dna.remove("PlantGenome");
        dna.remove("AnimalGenome");
        traits = Set.copyOf(Genomes.traits(dna, AlienTraits.Trait.class));
        // Caching the hash is valid because dna is private and never changed after this point, and
        // dna() only hands out copies.
        hash = dna.hashCode();
    }

    public CompoundTag dna() {
        return dna.copy();
    }

    public boolean empty() {
        return dna.isEmpty();
    }

    public boolean has(AlienTraits.Trait trait) {
        return traits.contains(trait);
    }

    public Set<AlienTraits.Trait> traits() {
        return traits;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AnimalInheritance that && dna.equals(that.dna);
    }
}
