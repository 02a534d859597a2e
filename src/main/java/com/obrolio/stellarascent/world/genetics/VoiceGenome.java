/*
 * Keeps a creature's voice as one or two weighted layers, each naming a source, four sound ids, a
 * seed and a pitch, and moves them in and out of NBT lists. capture turns a live mob into one
 * full-weight layer. layers reads a Voice list back, with legacy fallbacks, and rescales the
 * weights to sum to one. cross picks a layer from each parent's layers and blends their pitches,
 * and all three build their tags through write.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.mixin.LivingVoiceAccess;
import com.obrolio.stellarascent.mixin.MobVoiceAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

public final class VoiceGenome {
    public record Layer(String source, String ambient, String hurt, String death, String attack,
            long seed, float pitch, float weight) {
        public Layer {
            // Pitch is held to 0.5..2.0 and weight to 0..1; a non-finite pitch becomes 1.0 and a
            // non-finite weight becomes 0.
            pitch = Float.isFinite(pitch) ? Math.clamp(pitch, 0.5F, 2.0F) : 1.0F;
            weight = Float.isFinite(weight) ? Math.clamp(weight, 0.0F, 1.0F) : 0.0F;
        }
        public boolean alien() { return source.equals("stellarascent:alien"); }
    }

    static String id(SoundEvent event) {
        // Null maps to the empty string used for an absent sound, and an unregistered event falls
        // back to its own location.
        if (event == null) return "";
        var key = BuiltInRegistries.SOUND_EVENT.getKey(event);
        return (key != null ? key : event.getLocation()).toString();
    }

    public static ListTag capture(Mob mob) {
        String sourceId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        ResourceLocation sourceKey = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // The attack sound is guessed from the entity id, e.g. minecraft:zombie gives
        // minecraft:entity.zombie.attack, and is kept only if that event is registered.
        var attackId = ResourceLocation.fromNamespaceAndPath(
                sourceKey.getNamespace(),
                "entity." + sourceKey.getPath() + ".attack"
        );
        String attack = BuiltInRegistries.SOUND_EVENT.containsKey(attackId)
                ? attackId.toString()
                : "";
        String ambient = "", hurt = "", death = "";
        // Each accessor is guarded on its own, so one throwing sound method leaves only that slot
        // empty.
        if (mob instanceof MobVoiceAccess access) try {
            ambient = id(access.stellarAscent$ambientVoice());
        } catch (RuntimeException ignored) {}
        if (mob instanceof LivingVoiceAccess living) {
            try { hurt = id(living.stellarAscent$hurtVoice(mob.damageSources().generic())); }
            catch (RuntimeException ignored) {}
            try { death = id(living.stellarAscent$deathVoice()); }
            catch (RuntimeException ignored) {}
        }
        return write(List.of(new Layer(
                sourceId, ambient, hurt, death, attack, 0L,
                mob.isBaby() ? 1.5F : 1.0F, 1.0F
        )));
    }

    public static List<Layer> layers(CompoundTag dna) {
        var result = new ArrayList<Layer>();
        for (var raw : dna.getList("Voice", Tag.TAG_COMPOUND)) {
            var tag = (CompoundTag) raw;
            // The check runs before adding, so at most two layers are read; entries with a blank
            // Source are skipped and not counted.
            if (result.size() == 2) break;
            if (!tag.getString("Source").isBlank()) result.add(new Layer(
                    tag.getString("Source"), tag.getString("Ambient"), tag.getString("Hurt"),
                    tag.getString("Death"), tag.getString("Attack"), tag.getLong("Seed"),
                    tag.getFloat("Pitch"), tag.getFloat("Weight")
            ));
        }
        if (result.isEmpty()) {
            String legacy = dna.getString("VanillaType");
            if (legacy.isEmpty()) legacy = dna.getCompound("Phenotype").getCompound("Head").getString("Source");
            if (legacy.startsWith("minecraft:")) {
                // The prefix is 10 characters, so minecraft:cow gives base minecraft:entity.cow.
                // and ambient minecraft:entity.cow.ambient; the attack slot stays empty.
                String base = "minecraft:entity." + legacy.substring(10) + ".";
                result.add(new Layer(legacy, base+"ambient", base+"hurt", base+"death", "", 0L, 1.0F, 1.0F));
            } else result.add(new Layer("stellarascent:alien", "", "", "", "", dna.getLong("GenomeSeed"), 1.0F, 1.0F));
        }
        float total = 0.0F;
        for (var layer : result) total += layer.weight;
        // All-zero weights fall back to one alien layer, which also keeps the division below from
        // dividing by zero.
        if (total <= 0.0F) return List.of(new Layer("stellarascent:alien", "", "", "", "", dna.getLong("GenomeSeed"), 1.0F, 1.0F));
        var normalized = new ArrayList<Layer>();
        // Weights 0.5 and 0.25 give a total of 0.75 and become about 0.667 and 0.333.
        for (var layer : result) normalized.add(new Layer(layer.source, layer.ambient, layer.hurt, layer.death, layer.attack, layer.seed, layer.pitch, layer.weight / total));
        return List.copyOf(normalized);
    }

    public static ListTag cross(CompoundTag mother, CompoundTag father, long salt) {
        // One generator feeds both choose calls and the mutation, so equal salts give equal
        // children; a one-layer parent draws nothing, which shifts the later draws.
        var random = new Random(salt ^ 0x564f494345L);
        var first = choose(layers(mother), random);
        var second = choose(layers(father), random);
        // This is the geometric mean of the chosen pitches. Each child pitch averages its parent's
        // pitch with it and is scaled by a 0.96..1.04 mutation, e.g. 1.0 and 1.5 give centre 1.225
        // and pitches 1.112 and 1.362 before mutation.
        float center = (float)Math.sqrt(first.pitch * second.pitch);
        float mutation = 0.96F + random.nextFloat() * 0.08F;
        var a = new Layer(first.source, first.ambient, first.hurt, first.death, first.attack, first.seed, (first.pitch + center) * 0.5F * mutation, 0.5F);
        var b = new Layer(second.source, second.ambient, second.hurt, second.death, second.attack, second.seed, (second.pitch + center) * 0.5F * mutation, 0.5F);
        // Matching voices (same source, seed and ambient) collapse to a at the centre pitch with
        // full weight, and only a is written.
        if (first.source.equals(second.source) && first.seed == second.seed && first.ambient.equals(second.ambient)) a = new Layer(a.source, a.ambient, a.hurt, a.death, a.attack, a.seed, center * mutation, 1.0F);
        return write(a.source.equals(b.source) && a.seed == b.seed && a.ambient.equals(b.ambient) ? List.of(a) : List.of(a, b));
    }

    private static Layer choose(List<Layer> layers, Random random) {
        // The first layer wins with probability equal to its normalized weight, otherwise the last
        // is taken.
        return layers.size() == 1 || random.nextFloat() < layers.getFirst().weight ? layers.getFirst() : layers.getLast();
    }

    public static ListTag write(List<Layer> layers) {
        var result = new ListTag();
        for (var layer : layers) {
            var tag = new CompoundTag();
            tag.putString("Source", layer.source);
            tag.putString("Ambient", layer.ambient);
            tag.putString("Hurt", layer.hurt);
            tag.putString("Death", layer.death);
            tag.putString("Attack", layer.attack);
            tag.putLong("Seed", layer.seed);
            tag.putFloat("Pitch", layer.pitch);
            tag.putFloat("Weight", layer.weight);
            result.add(tag);
        }
        return result;
    }

    private VoiceGenome() {}
}
