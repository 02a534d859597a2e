/*
 * Records, per locus, which donor plant supplied the Petals, Centre, Leaves and Architecture of a
 * crossed plant, as NBT compounds each holding a Source id and copied plant fields. phenotype
 * reads or builds this four-locus map, cross merges two parents' maps alternately and flattens the
 * result back into the child's top-level fields, and upgrade turns old poppy and dandelion records
 * into crosses. Instances copy their tag on construction and on every getter, so equality and
 * hashing follow the stored value.
 */
package com.obrolio.stellarascent.world.genetics;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

/** Per-locus donor traits inherited by crossed plants. */
public final class BotanicalInheritance {
    public static final BotanicalInheritance EMPTY = new BotanicalInheritance(new CompoundTag());
    /**
     * The order matters to cross, which alternates parents by index: Petals and Leaves come from
     * one parent, Centre and Architecture from the other.
     */
    public static final List<String> LOCI = List.of("Petals", "Centre", "Leaves", "Architecture");
    private final CompoundTag value;
    public BotanicalInheritance(CompoundTag source) { value = source.copy(); }
    public CompoundTag dna() { return value.copy(); }
    public boolean empty() { return value.isEmpty(); }
    /**
     * A missing locus gives an empty compound and an empty source, which nonFloweringNative treats
     * as non-native.
     */
    public CompoundTag organ(String id) { return value.getCompound(id).copy(); }
    public String source(String id) { return value.getCompound(id).getString("Source"); }
    public static CompoundTag phenotype(CompoundTag dna) {
        // A stored phenotype wins; otherwise every locus gets the same donor
        // built from the plant's own fields.
        if (dna.contains("PlantPhenotype")) return dna.getCompound("PlantPhenotype").copy();
        CompoundTag result = new CompoundTag(), part = new CompoundTag();
        // Source precedence is NativePlant, then PlantSource, then "alien:" plus the seed in
        // unsigned base 36, e.g. seed 36 gives "alien:10".
        String source = dna.contains("NativePlant") ? dna.getString("NativePlant")
                : dna.contains("PlantSource") ? dna.getString("PlantSource") : "alien:" + Long.toUnsignedString(dna.getLong("Seed"), 36);
        part.putString("Source", source);
        for (String key : List.of("Form", "Bloom", "Accent", "Foliage", "Stem", "LeafShape",
                "Petals", "Branches", "Height", "Spread"))
            if (dna.contains(key)) part.put(key, dna.get(key).copy());
        // Overrides the Bloom and Accent just copied, so known vanilla flowers always show their
        // fixed colours.
        int[] palette = palette(source, dna.getInt("Bloom"), dna.getInt("Accent"));
        part.putInt("Bloom", palette[0]); part.putInt("Accent", palette[1]);
        // Each locus gets its own copy so later edits to one locus do not reach the others.
        for (String locus : LOCI) result.put(locus, part.copy());
        return result;
    }
    public static void cross(CompoundTag out, CompoundTag parentA, CompoundTag parentB, long seed) {
        CompoundTag a = phenotype(parentA), b = phenotype(parentB), dna = new CompoundTag();
        // Loci alternate between the parents; the seed's low bit picks which parent starts.
        boolean swap = (seed & 1L) != 0L;
        // With an even seed Petals and Leaves come from parentA and Centre and Architecture from
        // parentB; an odd seed reverses this.
        for (int i = 0; i < LOCI.size(); i++) dna.put(LOCI.get(i), ((i % 2 == 0) ^ swap ? a : b).getCompound(LOCI.get(i)).copy());
        // Generation is raised to at least 3, and a higher existing value is kept.
        out.put("PlantPhenotype", dna); out.putInt("Generation", Math.max(3, out.getInt("Generation")));
        // The child's flat fields are read from the responsible locus; a key missing from that
        // donor is written as an empty string or 0.
        CompoundTag architecture = dna.getCompound("Architecture");
        out.putString("Form", architecture.getString("Form")); out.putInt("Stem", architecture.getInt("Stem"));
        out.putInt("Foliage", dna.getCompound("Leaves").getInt("Foliage"));
        out.putInt("Bloom", dna.getCompound("Petals").getInt("Bloom"));
        out.putInt("Accent", dna.getCompound("Centre").getInt("Accent"));
        out.putInt("LeafShape", dna.getCompound("Leaves").getInt("LeafShape"));
        // Only when both the Architecture and Leaves donors are grass; a tall grass donor with no
        // stored height (2) and a plain grass donor (1) give 1.5. Otherwise Height is left as out
        // had it.
        if (grass(dna.getCompound("Architecture").getString("Source")) && grass(dna.getCompound("Leaves").getString("Source"))) {
            // Two grass donors average their heights.
            out.putDouble("Height", (height(dna.getCompound("Architecture")) + height(dna.getCompound("Leaves"))) * 0.5D);
        }
        out.remove("PlantSource");
    }
    public static CompoundTag upgrade(CompoundTag source) {
        // Records that already have a phenotype, or whose Parents is not one of the two exact
        // strings, are returned as the same instance, not a copy.
        if (source.contains("PlantPhenotype")) return source;
        String parents = source.getString("Parents");
        if (!parents.equals("Poppy + Dandelion") && !parents.equals("Dandelion + Poppy")) return source;
        // Both parents start as copies of the record and differ only in NativePlant, so their loci
        // differ in source and palette; the record's own seed picks the alternation.
        CompoundTag a = source.copy(), b = source.copy(), out = source.copy();
        boolean poppyFirst = parents.startsWith("Poppy");
        a.putString("NativePlant", poppyFirst ? "minecraft:poppy" : "minecraft:dandelion");
        b.putString("NativePlant", poppyFirst ? "minecraft:dandelion" : "minecraft:poppy");
        cross(out, a, b, source.getLong("Seed")); return out;
    }
    public static boolean grass(String id) {
        // Grass-like ids, excluding flowering variants.
        String name = id.substring(id.indexOf(':') + 1);
        return (name.equals("grass") || name.equals("seagrass") || name.endsWith("_grass")) && !name.contains("flowering");
    }
    public static boolean nonFloweringNative(BotanicalInheritance e) {
        // Every locus comes from a native donor whose form is not a flower.
        return !e.empty() && LOCI.stream().allMatch(l -> !e.source(l).isEmpty()
                && !e.source(l).startsWith("alien:") && !e.organ(l).getString("Form").equals("FLOWER"));
    }
    public static boolean grassCross(BotanicalInheritance e) {
        // Checks the same two donors that cross uses when averaging height.
        return !e.empty() && grass(e.source("Architecture")) && grass(e.source("Leaves"));
    }

    /** Donor height; without a stored value, tall grass counts as 2 and anything else as 1. */
    public static double height(CompoundTag donor) {
        return donor.contains("Height") ? donor.getDouble("Height")
                : donor.getString("Source").contains("tall_grass") ? 2.0D : 1.0D;
    }
    public static int[] palette(String source, int bloom, int accent) {
        // Vanilla flowers get fixed colours; other plants keep the given ones.
        String name = source.substring(source.indexOf(':') + 1);
        if (name.equals("poppy")) return new int[] {0xDB342F, 0x292524};
        if (name.equals("dandelion")) return new int[] {0xFFD32A, 0xD99513};
        if (name.contains("blue_orchid")) return new int[] {0x61C9EC, 0xE7CEEF};
        if (name.contains("allium")) return new int[] {0xC787DE, 0xE9D3ED};
        if (name.contains("azure_bluet") || name.contains("oxeye_daisy")) return new int[] {0xF4EEE5, 0xE4BD31};
        if (name.contains("cornflower")) return new int[] {0x507BD2, 0x2C3976};
        if (name.contains("wither_rose")) return new int[] {0x332838, 0x211B20};
        if (name.contains("orange_tulip") || name.contains("torchflower")) return new int[] {0xEE8730, 0xFFD949};
        if (name.contains("red_tulip") || name.contains("rose")) return new int[] {0xC92D46, 0x5F2538};
        if (name.contains("white_tulip") || name.contains("lily_of_the_valley")) return new int[] {0xF1F1DC, 0xDDD291};
        if (name.contains("pink") || name.contains("peony") || name.contains("cherry")) return new int[] {0xF1A6BA, 0xE1B85B};
        if (name.contains("lilac") || name.contains("lavender") || name.contains("violet")) return new int[] {0xB981D5, 0xE8C56D};
        if (name.contains("sunflower") || name.contains("golden")) return new int[] {0xF3C72B, 0x604829};
        return new int[] {bloom, accent};
    }
    public int hashCode() { return value.hashCode(); }
    public boolean equals(Object o) { return o instanceof BotanicalInheritance b && value.equals(b.value); }
}
