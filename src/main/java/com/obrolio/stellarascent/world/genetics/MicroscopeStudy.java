/*
 * Lists the traits recorded in a DNA sample's tag and keeps the sorted ids of the ones already
 * revealed in the stack's custom data. traits() builds an id-keyed list, including nested plant
 * and animal genomes under prefixed ids. known() reads back only the stored ids still present in
 * that list. discover() adds one id and rewrites the stored list from known(), so stale ids are
 * dropped whenever a new one is saved. seed() derives a number from the sample's kind and its seed
 * or identity field.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Tracks which DNA traits of a sample have been revealed under the microscope. */
public final class MicroscopeStudy {
    public static final int FOCUS_TICKS = 40, CANCEL = 1023;
    public record Trait(String id, String label, String help) {}
    private static final String KEY = "MicroscopeTraits";

    /** Traits of a genome sorted by id, including those of nested plant and animal genomes. */
    public static List<Trait> traits(CompoundTag dna) {
        if (!Genomes.valid(dna)) return List.of();
        TreeMap<String, Trait> traits = new TreeMap<>();
        boolean plant = dna.getString("Kind").equals("plant");
        for (Tag tag : dna.getList("Traits", Tag.TAG_STRING)) {
            // An id outside the enum keeps a fallback label, so SOME_TRAIT becomes "some trait".
            // valueOf throws IllegalArgumentException for such names, and the catch below swallows
            // it.
            String id = tag.getAsString(), label = id.toLowerCase(Locale.ROOT).replace('_', ' '), help = "An inherited characteristic of this sample.";
            try { if (plant) { FloraGenome.Trait t = FloraGenome.Trait.valueOf(id); label = t.title; help = t.help; }
                else { AlienTraits.Trait t = AlienTraits.Trait.valueOf(id); label = t.label; help = t.help; } }
            catch (IllegalArgumentException ignored) {}
            // Keying by id collapses duplicate entries, and the TreeMap keeps the result sorted by
            // id.
            traits.put(id, new Trait(id, label, help));
        }
        // Nested genomes are read recursively, so a genome nested inside them gains a second
        // prefix. The prefixes stop a nested id from overwriting a top-level trait with the same
        // name.
        if (dna.contains("PlantGenome")) for (Trait t : traits(dna.getCompound("PlantGenome"))) traits.put("plant:" + t.id(), new Trait("plant:" + t.id(), t.label(), t.id().equals("TOUCH_SENSOR") ? "Contact triggers a brief luminous warning display." : "Botanical inheritance. " + t.help()));
        if (dna.contains("AnimalGenome")) for (Trait t : traits(dna.getCompound("AnimalGenome"))) traits.put("mob:" + t.id(), new Trait("mob:" + t.id(), t.label(), RootedAnimalTraits.help(t.id())));
        return List.copyOf(traits.values());
    }
    public static Set<String> known(ItemStack stack) {
        Set<String> present = new HashSet<>(); for (Trait trait : traits(DnaItem.data(stack))) present.add(trait.id());
        TreeSet<String> known = new TreeSet<>();
        // Stored ids that are no longer among the sample's traits are skipped here.
        for (Tag tag : stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getList(KEY, Tag.TAG_STRING)) if (present.contains(tag.getAsString())) known.add(tag.getAsString());
        return Set.copyOf(known);
    }
    public static boolean discover(ItemStack stack, String id) {
        CompoundTag data = DnaItem.data(stack); if (traits(data).stream().noneMatch(t -> t.id().equals(id))) return false;
        // Returns false without writing anything when the id is already known.
        TreeSet<String> traits = new TreeSet<>(known(stack)); if (!traits.add(id)) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        ListTag list = new ListTag(); traits.forEach(item -> list.add(StringTag.valueOf(item))); tag.put(KEY, list);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); return true;
    }
    /**
     * Plants use Seed; other kinds prefer Identity and fall back to GenomeSeed. The chosen value
     * is XORed with the hashed kind string, which mixes the kind into the result.
     */
    public static long seed(CompoundTag dna) { long seed = dna.getString("Kind").equals("plant") ? dna.getLong("Seed") : dna.contains("Identity") ? dna.getLong("Identity") : dna.getLong("GenomeSeed"); return CellMorphology.hash(dna.getString("Kind")) ^ seed; }
    private MicroscopeStudy() {}
}
