/*
 * Serialises genomes to NBT tags and crosses two tagged samples into a hybrid. Records and enum
 * trait sets round-trip through the generic `record` and `traits` helpers, and flora genomes
 * through the `flora` pair. `hybrid` validates both parents and sends a mob and plant pair to
 * `PlantGenes`. For a same-kind pair it seeds one `Random`, and `mix`, trait selection and
 * mutation all draw from it in a fixed order. Equal inputs and seed therefore always give the same
 * child.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienPersonality;
import com.obrolio.stellarascent.world.huge.AlienTraits;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class Genomes {
    /**
     * Mob genome key names, split from one space-separated string.
     */
    public static final String[] MOB_KEYS = "GenomeSeed Eyes Limbs Horns Segments Antennas BodyPlan Tail Wings Fins Mouth Pattern Hue SecondaryHue AccentHue Saturation Value BodyScale BodyWidth BodyHeight BodyDepth EyeSpacing PatternScale Asymmetry Aquatic Flying Burrowing Photosynthetic Regenerative Venomous Armoured Aggressive Friendly Thermal Bioluminescent Nocturnal Species".split(" ");

    /**
     * Writes each record component under its own name: booleans as booleans, every other component
     * as an int via `Number.intValue`. A float component of 1.9 is stored as 1.
     */
    public static CompoundTag record(Record value) {
        CompoundTag out = new CompoundTag();
        try {
            for (var f : value.getClass().getRecordComponents()) {
                Object v = f.getAccessor().invoke(value);
                if (v instanceof Boolean b) out.putBoolean(f.getName(), b);
                else out.putInt(f.getName(), ((Number) v).intValue());
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Rebuilds a record through the constructor whose parameter types match the components in
     * order. Boolean components are read as booleans and all others as ints, so an absent key
     * comes back as 0 or false.
     */
    public static <T extends Record> T record(CompoundTag tag, Class<T> type) {
        try {
            var fields = type.getRecordComponents();
            Class<?>[] types = new Class<?>[fields.length];
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                types[i] = fields[i].getType();
                values[i] = types[i] == boolean.class ? tag.getBoolean(fields[i].getName()) : tag.getInt(fields[i].getName());
            }
            return type.getDeclaredConstructor(types).newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * Starts from a copy of `a` and swaps in `b`'s value for half of the shared scalar keys, then
     * recurses into every shared compound. Keys only in `b` are dropped, and excluded keys keep
     * `a`'s value.
     */
    private static CompoundTag mix(CompoundTag a, CompoundTag b, Random r) {
        CompoundTag out = a.copy(); ArrayList<String> scalar = new ArrayList<>(); TreeSet<String> groups = new TreeSet<>();
        // Identity, name, trait and nested-genome keys are excluded because `hybrid` rebuilds each
        // of them with its own rules.
        for (String k : a.getAllKeys()) if (b.contains(k) && !Set.of("PlantPhenotype","Voice","Traits","Name","Species","Version","Kind","Mutation","Parents","Identity","Phenotype","AnimalGenome","PlantGenome","NativePlant","NativePlantItem","VanillaType","VanillaAppearance").contains(k))
            if (a.get(k) instanceof CompoundTag && b.get(k) instanceof CompoundTag) groups.add(k); else scalar.add(k);
        // Sorting before the shuffle makes the result depend only on the seed and the key set, not
        // on tag iteration order. With 5 shared scalars, the first 2 shuffled keys take `b`'s
        // value and 3 keep `a`'s.
        Collections.sort(scalar); Collections.shuffle(scalar,r); for(int i=0;i<scalar.size()/2;i++) out.put(scalar.get(i), b.get(scalar.get(i)).copy());
        // `groups` is a `TreeSet`, so nested compounds draw from `r` in alphabetical order.
        for(String k:groups) out.put(k, mix(a.getCompound(k), b.getCompound(k), r)); return out;
    }

    /**
     * Names are sorted, so equal sets always serialise to equal lists.
     */
    public static ListTag traits(Collection<? extends Enum<?>> values) {
        ListTag out = new ListTag();
        values.stream().map(Enum::name).sorted().forEach(v -> out.add(StringTag.valueOf(v)));
        return out;
    }

    /**
     * Names that match no constant of `type` are skipped rather than failing the whole load.
     */
    public static <E extends Enum<E>> EnumSet<E> traits(CompoundTag tag, Class<E> type) {
        EnumSet<E> set = EnumSet.noneOf(type);
        for (Tag v : tag.getList("Traits", Tag.TAG_STRING)) {
            try {
                set.add(Enum.valueOf(type, v.getAsString()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return set;
    }

// Plants
    public static CompoundTag flora(FloraGenome g) {
        CompoundTag t = new CompoundTag();
        // Version 1 and Kind "plant" are what `valid` requires before a sample can be crossed.
        t.putInt("Version", 1); t.putString("Kind", "plant"); t.putLong("Seed", g.seed());
        t.putString("Form", g.form().name()); t.putString("Habitat", g.habitat().name()); t.put("Traits", traits(g.traits()));
        t.putInt("Stem", g.stem()); t.putInt("Foliage", g.foliage()); t.putInt("Bloom", g.bloom()); t.putInt("Accent", g.accent());
        t.putInt("Branches", g.branches()); t.putInt("Petals", g.petals());
        t.putInt("LeafShape", g.leafShape()); t.putInt("Pattern", g.pattern());
        t.putDouble("Height", g.height()); t.putDouble("Spread", g.spread()); t.putDouble("Curl", g.curl());
        t.putString("Name", g.name()); t.putInt("Generation", g.generation());
        // Empty inherited genomes are omitted, and `flora(CompoundTag)` maps a missing key back to
        // `EMPTY`.
        if (!g.botanical().empty()) t.put("PlantPhenotype", g.botanical().dna());
        if (!g.animal().empty()) t.put("AnimalGenome", g.animal().dna());
        return t;
    }
    public static FloraGenome flora(CompoundTag t) {
        // The tag is upgraded before any field is read, so the constructor only ever sees the
        // current layout.
        t = com.obrolio.stellarascent.world.genetics.BotanicalInheritance.upgrade(t);
        // `Enum.valueOf` throws for an unknown Form or Habitat name, unlike the trait list, which
        // skips unknown names.
        return new FloraGenome(t.getLong("Seed"), FloraGenome.Form.valueOf(t.getString("Form")),
                FloraGenome.Habitat.valueOf(t.getString("Habitat")), Set.copyOf(traits(t, FloraGenome.Trait.class)),
                t.getInt("Stem"), t.getInt("Foliage"), t.getInt("Bloom"), t.getInt("Accent"),
                t.getInt("Branches"), t.getInt("Petals"), t.getInt("LeafShape"), t.getInt("Pattern"),
                t.getDouble("Height"), t.getDouble("Spread"), t.getDouble("Curl"),
                t.getString("Name"), t.getInt("Generation"),
                t.contains("AnimalGenome") ? new com.obrolio.stellarascent.world.genetics.AnimalInheritance(t.getCompound("AnimalGenome")) : com.obrolio.stellarascent.world.genetics.AnimalInheritance.EMPTY,
                t.contains("PlantPhenotype") ? new com.obrolio.stellarascent.world.genetics.BotanicalInheritance(t.getCompound("PlantPhenotype")) : com.obrolio.stellarascent.world.genetics.BotanicalInheritance.EMPTY);
    }

// Compatibility and crossing
    public static boolean valid(CompoundTag t){ return t.getInt("Version")==1 && (t.getString("Kind").equals("mob") || t.getString("Kind").equals("plant")); }
    /**
     * Identical tags are rejected, so a sample cannot be crossed with an exact copy of itself.
     */
    public static boolean compatible(CompoundTag a, CompoundTag b){ return valid(a)&&valid(b)&&!a.equals(b); }
    public static CompoundTag hybrid(CompoundTag a, CompoundTag b, long seed){
        if(!compatible(a,b)) throw new IllegalArgumentException("Use two different DNA samples");
        // For a mob and plant pair, the mob tag is always passed first and the plant tag second,
        // whichever order the caller used.
        if(!a.getString("Kind").equals(b.getString("Kind")))
            return PlantGenes.hybrid(a.getString("Kind").equals("mob")?a:b,a.getString("Kind").equals("plant")?a:b,seed);
        // Vanilla and native markers are stripped so that `discoveryId` does not resolve the
        // hybrid to a parent's vanilla type or plant source.
        Random r=new Random(seed); CompoundTag out=mix(a,b,r); out.remove("VanillaType"); out.remove("VanillaAppearance"); out.remove("NativePlant"); out.remove("NativePlantItem");
        // The crossed phenotype is chosen first; `express` then copies the matching loci from
        // whichever parent supplied each module.
        if(out.getString("Kind").equals("mob")) { CompoundTag phenotype=VanillaGenes.cross(a,b,r); out.put("Phenotype",phenotype); HybridInheritance.express(out,a,b,phenotype); out.put("Voice",VoiceGenome.cross(a,b,seed)); }
        if(out.getString("Kind").equals("plant")) BotanicalInheritance.cross(out,a,b,seed);
        // If one side lacks the nested genome, the other is copied. Differing nested genomes are
        // crossed with the seed XORed by a fixed constant, so they draw from a separate random
        // stream.
        if(a.contains("PlantGenome")||b.contains("PlantGenome")){ CompoundTag aa=a.getCompound("PlantGenome"), bb=b.getCompound("PlantGenome"); out.put("PlantGenome", aa.isEmpty()?bb.copy():(bb.isEmpty()||aa.equals(bb)?aa.copy():hybrid(aa,bb,seed^0x504c414e54L))); }
        if(a.contains("AnimalGenome")||b.contains("AnimalGenome")){ CompoundTag aa=a.getCompound("AnimalGenome"), bb=b.getCompound("AnimalGenome"); out.put("AnimalGenome", aa.isEmpty()?bb.copy():(bb.isEmpty()||aa.equals(bb)?aa.copy():hybrid(aa,bb,seed^0x414e494d414cL))); }
        TreeSet<String> chosen=new TreeSet<>();
        // Each parent contributes ceil(n/2) of its shuffled traits: 3 traits give 2, 1 gives 1, 0
        // gives 0. The `TreeSet` merges duplicates and keeps the union sorted.
        for(CompoundTag parent:List.of(a,b)) { ArrayList<String> list=new ArrayList<>(); for(Tag t:parent.getList("Traits",Tag.TAG_STRING)) list.add(t.getAsString()); Collections.shuffle(list,r); chosen.addAll(list.subList(0,(list.size()+1)/2)); }
        // The copy of `a` carries its Mutation note, which would otherwise be passed to the child.
        out.remove("Mutation");
        // One cross in four mutates. Half of those change a trait and half scale BodyScale (mob)
        // or Height (plant) by 1.15 or 0.85, clamped to 0.05..32; a Height of 2.0 becomes 1.7 with
        // the note "Height -15%".
        if(r.nextInt(4)==0){
            if(r.nextBoolean()){
                String[] pool=out.getString("Kind").equals("mob")?java.util.Arrays.stream(AlienTraits.Trait.values()).map(Enum::name).toArray(String[]::new):java.util.Arrays.stream(FloraGenome.Trait.values()).map(Enum::name).toArray(String[]::new);
                // A trait is only lost when more than one is chosen. A gain picks from the kind's
                // trait constants not already chosen, and does nothing if every one is present.
                if(r.nextBoolean()&&chosen.size()>1){ String removed=new ArrayList<>(chosen).get(r.nextInt(chosen.size())); chosen.remove(removed); out.putString("Mutation","Lost "+removed); }
                else { ArrayList<String> available=new ArrayList<>(java.util.Arrays.asList(pool)); available.removeAll(chosen); if(!available.isEmpty()){ String added=available.get(r.nextInt(available.size())); chosen.add(added); out.putString("Mutation","Gained "+added); } }
            }else{ String key=out.getString("Kind").equals("mob")?"BodyScale":"Height"; double factor=r.nextBoolean()?1.15:.85; double value=Math.clamp(out.getDouble(key)*factor,.05,32); if(key.equals("BodyScale")) out.putFloat(key,(float)value); else out.putDouble(key,value); out.putString("Mutation",key+(factor>1?" +15%":" -15%")); }
        }
        // Incompatible traits are settled before stats and temperament are derived from the final
        // set.
        if(out.getString("Kind").equals("mob")){
            HybridInheritance.reconcile(chosen,out);
            HybridInheritance.statistics(chosen,out);
            EnumSet<AlienTraits.Trait> traitSet=EnumSet.noneOf(AlienTraits.Trait.class);
            for(String key:chosen) try{ traitSet.add(AlienTraits.Trait.valueOf(key)); }catch(IllegalArgumentException ignored){}
            // A Temperament carried over through `mix` is kept; otherwise one is generated from
            // the seed and traits, then expressed against the traits.
            AlienPersonality inherited=out.contains("Temperament")?record(out.getCompound("Temperament"),AlienPersonality.class):AlienPersonality.of(seed,traitSet);
            out.put("Temperament",record(AlienPersonality.express(inherited,traitSet)));
        }
        // Plants never pass through `reconcile`, so the TAMEABLE rule is applied again here for
        // both kinds.
        if(out.getString("Kind").equals("plant") && chosen.contains("STARCH_FRUIT")) chosen.add("EDIBLE");
        if(out.getString("Kind").equals("mob") && chosen.contains("STEADY_CARRIER")) chosen.add("RIDEABLE");
        if(!chosen.contains("TAMEABLE")) chosen.remove("LOYAL_COMPANION");
        // `substring(7)` strips "Gained "; the note is dropped if that trait was removed again
        // afterwards.
        if(out.getString("Mutation").startsWith("Gained ") && !chosen.contains(out.getString("Mutation").substring(7))) out.remove("Mutation");
        // Parent `a` is checked first, so its ResourceItem wins when both parents have one.
        if(chosen.contains("SPECIES_RESOURCE") && !out.contains("ResourceItem")) for(CompoundTag parent:List.of(a,b)) if(parent.contains("ResourceItem")){ out.putString("ResourceItem",parent.getString("ResourceItem")); break; }
        ListTag list=new ListTag(); chosen.forEach(v->list.add(StringTag.valueOf(v))); out.put("Traits",list);
        // The seed is written in unsigned base 36, so 35 gives "Hybrid z" and 36 gives "Hybrid
        // 10".
        String name="Hybrid " + Long.toUnsignedString(seed,36); out.putString(out.getString("Kind").equals("mob")?"Species":"Name",name);
        if(out.getString("Kind").equals("plant")) out.putLong("Seed",seed);
        // Seed and Identity feed `discoveryId`, giving each hybrid seed its own discovery entry.
        if(out.getString("Kind").equals("mob")) out.putLong("Identity",seed);
        out.putString("Parents",name(a)+" + "+name(b)); return out;
    }
    /**
     * Checked in order: vanilla type, then native plant source (only when PlantSource is present),
     * then alien identity, falling back to GenomeSeed, then plant seed plus generation.
     */
    public static String discoveryId(CompoundTag t){ return t.contains("VanillaType")?"mob:"+t.getString("VanillaType"):t.contains("NativePlant")&&t.contains("PlantSource")?t.getString("PlantSource"):t.getString("Kind").equals("mob")?DiscoveryData.alien(t.contains("Identity")?t.getLong("Identity"):t.getLong("GenomeSeed")):DiscoveryData.plant(t.getLong("Seed"),t.getInt("Generation")); }
    public static String name(CompoundTag t){return t.getString(t.getString("Kind").equals("mob")?"Species":"Name");}
    private Genomes() {}
}
