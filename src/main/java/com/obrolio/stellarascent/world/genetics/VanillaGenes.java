/*
 * Holds a fixed table of genetic profiles for vanilla mob types and converts between live mobs and
 * DNA compound tags. A static table maps each namespaced entity id to a family, two packed RGB
 * colours and a trait set; `profile(Mob)` falls back to class checks and attributes when an id is
 * not listed. `extract` builds DNA by generating a genome on a throwaway procedural alien, then
 * overwrites body fields, the five-module phenotype, stats, adult size and voice from the donor.
 * `phenotype`, `cross` and `foreignAnatomy` read and combine those modules. `hatch` turns DNA back
 * into a baby mob, replaying only a filtered set of cosmetic fields.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.huge.AlienPersonality;
import com.obrolio.stellarascent.world.huge.AlienTraits;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** DNA profiles and conversion helpers for vanilla mobs. */
public final class VanillaGenes {
    /**
     * Coarse body families; `limbs`, `quadruped`, `flying(String)` and `aquatic(String)` switch on
     * these values to derive anatomy, so a new constant falls into each switch's default branch
     * until it is added to a case.
     */
    public enum Family {
        ALIEN, HUMANOID, VILLAGER, PIGLIN, SKELETON, BOVINE, PIG, SHEEP, CANINE, FELINE,
        HORSE, CAMEL, RABBIT, GOAT, PANDA, BEAR, TURTLE, ARMADILLO, FROG, AXOLOTL, FISH,
        PUFFERFISH, DOLPHIN, SQUID, BIRD, PARROT, BAT, BEE, SPIDER, SILVERFISH, SLIME,
        MAGMA, CREEPER, BLAZE, BREEZE, GHAST, WITHER, DRAGON, GUARDIAN, SHULKER,
        WARDEN, ALLAY, VEX, SNOW_GOLEM, IRON_GOLEM, SNIFFER, HOGLIN, STRIDER
    }

    /**
     * `color` and `accent` are packed 0xRRGGBB ints. `traits` is immutable: `add` builds it with
     * `Set.of` and `profile(Mob)` with `Set.copyOf`.
     */
    public record Profile(Family family, int color, int accent, Set<AlienTraits.Trait> traits) {
    }

    /**
     * Keyed by full ids such as "minecraft:cow". The map must be declared above the static block,
     * because static initialisers run in textual order and `add` writes into it. Insertion order
     * is kept, so `ids()` iterates in the order of the `add` calls.
     */
    private static final Map<String, Profile> PROFILES = new LinkedHashMap<>();
    /**
     * Fixed order of the five phenotype keys; `phenotype`, `extract` and `foreignAnatomy` all
     * iterate this list, so renaming an entry changes the tag keys written to stored DNA.
     */
    public static final List<String> MODULES = List.of("Head", "Body", "Limbs", "Covering", "Appendages");

    static {
        // Each call registers one profile; a space-separated first argument registers several ids
        // that share family, colours and traits.
        add("allay", Family.ALLAY, 0x51BCE5, 0xB6FFFF, AlienTraits.Trait.CURIOUS, AlienTraits.Trait.MAGNETIC,
                AlienTraits.Trait.SLOW_FALL);
        add("armadillo", Family.ARMADILLO, 0xA47A70, 0x654B48, AlienTraits.Trait.HARDENING,
                AlienTraits.Trait.MOLT, AlienTraits.Trait.SHY);
        add("axolotl", Family.AXOLOTL, 0xF3B1CA, 0xBD658D, AlienTraits.Trait.AMPHIBIOUS,
                AlienTraits.Trait.FISH_HUNTER, AlienTraits.Trait.REGENERATION);
        add("bat", Family.BAT, 0x594637, 0x302B29, AlienTraits.Trait.ECHOLOCATION,
                AlienTraits.Trait.SHY, AlienTraits.Trait.DARK_SPAWN);
        add("bee", Family.BEE, 0xE8B737, 0x382F23, AlienTraits.Trait.POLLINATOR,
                AlienTraits.Trait.VENOM, AlienTraits.Trait.PACK_GUARD);
        add("blaze", Family.BLAZE, 0xE8B62B, 0x654427, AlienTraits.Trait.THERMAL_IMMUNITY,
                AlienTraits.Trait.FIREBALL);
        add("bogged", Family.SKELETON, 0x87957A, 0x466341, AlienTraits.Trait.ARROW_SHOT,
                AlienTraits.Trait.VENOM, AlienTraits.Trait.SUN_SENSITIVE, AlienTraits.Trait.UNDEAD);
        add("breeze", Family.BREEZE, 0x8E99B9, 0xB8CDD7, AlienTraits.Trait.WIND_BLAST,
                AlienTraits.Trait.SLOW_FALL);
        add("camel", Family.CAMEL, 0xC89A59, 0x6F4F32, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.REACH, AlienTraits.Trait.LEAPER, AlienTraits.Trait.FOOD_MOTIVATED);
        add("cat", Family.FELINE, 0xC59565, 0xEEE2C3, AlienTraits.Trait.TAMEABLE,
                AlienTraits.Trait.LOYAL_COMPANION, AlienTraits.Trait.FISH_HUNTER, AlienTraits.Trait.SLOW_FALL);
        add("cave_spider", Family.SPIDER, 0x345B65, 0xC63134, AlienTraits.Trait.CLIMBER,
                AlienTraits.Trait.VENOM, AlienTraits.Trait.DARK_SPAWN);
        add("chicken", Family.BIRD, 0xEEE9D9, 0xB94A37, AlienTraits.Trait.EGG_LAYER,
                AlienTraits.Trait.SLOW_FALL, AlienTraits.Trait.FOOD_MOTIVATED);
        add("cod", Family.FISH, 0xB39F79, 0x75664D, AlienTraits.Trait.SHY);
        // Splits into "cow" and "mooshroom", so both ids get this BOVINE profile;
        // `appearanceColor` later gives mooshrooms their own colour.
        add("cow mooshroom", Family.BOVINE, 0x715344, 0xE4D8C3, AlienTraits.Trait.MILKABLE,
                AlienTraits.Trait.GRAZER, AlienTraits.Trait.HERDING, AlienTraits.Trait.FOOD_MOTIVATED);
        add("creeper", Family.CREEPER, 0x5F9C42, 0x263D27, AlienTraits.Trait.EXPLOSIVE,
                AlienTraits.Trait.DARK_SPAWN);
        add("dolphin", Family.DOLPHIN, 0x7A9BA3, 0xBFC8BE, AlienTraits.Trait.FISH_HUNTER,
                AlienTraits.Trait.CURIOUS, AlienTraits.Trait.LEAPER, AlienTraits.Trait.AMPHIBIOUS);
        add("donkey mule", Family.HORSE, 0x8E8069, 0xD7D2BE, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.TAMEABLE, AlienTraits.Trait.FOOD_MOTIVATED, AlienTraits.Trait.REACH);
        add("drowned", Family.HUMANOID, 0x5D9283, 0x395E58, AlienTraits.Trait.AMPHIBIOUS,
                AlienTraits.Trait.SCAVENGER, AlienTraits.Trait.UNDEAD, AlienTraits.Trait.SUN_SENSITIVE);
        add("elder_guardian guardian", Family.GUARDIAN, 0x75978C, 0xD1A16B, AlienTraits.Trait.GUARDIAN_BEAM,
                AlienTraits.Trait.THORNS);
        add("ender_dragon", Family.DRAGON, 0x2D2731, 0x9C69B1, AlienTraits.Trait.HEAVY,
                AlienTraits.Trait.FIREBALL, AlienTraits.Trait.SHOVING_BITE);
        add("enderman", Family.HUMANOID, 0x242024, 0xBC65D5, AlienTraits.Trait.TELEPORTER,
                AlienTraits.Trait.COUNTER_BLINK, AlienTraits.Trait.WATER_SENSITIVE, AlienTraits.Trait.REACH);
        add("endermite silverfish", Family.SILVERFISH, 0x797A83, 0x4A454F, AlienTraits.Trait.DARK_SPAWN,
                AlienTraits.Trait.PACK_GUARD);
        add("evoker illusioner witch", Family.VILLAGER, 0x777568, 0x6D457E, AlienTraits.Trait.SPITTER,
                AlienTraits.Trait.SELF_DEFENCE);
        add("fox", Family.CANINE, 0xCF7837, 0xE6DFCC, AlienTraits.Trait.FISH_HUNTER,
                AlienTraits.Trait.LEAPER, AlienTraits.Trait.SHY, AlienTraits.Trait.FOOD_MOTIVATED);
        add("frog", Family.FROG, 0xB37D55, 0xE4CB98, AlienTraits.Trait.LEAPER,
                AlienTraits.Trait.AMPHIBIOUS, AlienTraits.Trait.FISH_HUNTER);
        add("ghast", Family.GHAST, 0xDDD8D4, 0xA4A4A6, AlienTraits.Trait.FIREBALL);
        // Three ids share this profile, including "giant", which `profile(Mob)` also serves as a
        // direct hit.
        add("giant zombie zombie_villager", Family.HUMANOID, 0x679356, 0x47777C,
                AlienTraits.Trait.SCAVENGER, AlienTraits.Trait.SUN_SENSITIVE, AlienTraits.Trait.UNDEAD);
        add("glow_squid", Family.SQUID, 0x328D8B, 0x9EF4D2, AlienTraits.Trait.INK_CLOUD,
                AlienTraits.Trait.BIOLUMINESCENCE);
        add("goat", Family.GOAT, 0xD6D2C4, 0x625843, AlienTraits.Trait.CHARGER, AlienTraits.Trait.LEAPER,
                AlienTraits.Trait.SHOVING_BITE, AlienTraits.Trait.MILKABLE);
        add("hoglin zoglin", Family.HOGLIN, 0xAB7D6B, 0xE2D9B1, AlienTraits.Trait.HEAVY,
                AlienTraits.Trait.SHOVING_BITE, AlienTraits.Trait.SELF_DEFENCE);
        add("horse", Family.HORSE, 0x956744, 0x43352D, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.TAMEABLE, AlienTraits.Trait.LEAPER, AlienTraits.Trait.FOOD_MOTIVATED);
        add("husk", Family.HUMANOID, 0x99906B, 0x665B45, AlienTraits.Trait.UNDEAD,
                AlienTraits.Trait.HUNGER, AlienTraits.Trait.SCAVENGER);
        add("iron_golem", Family.IRON_GOLEM, 0xCAC7B5, 0x667A49, AlienTraits.Trait.HEAVY,
                AlienTraits.Trait.SHOVING_BITE, AlienTraits.Trait.ARMOUR_PLATING,
                AlienTraits.Trait.SELF_DEFENCE);
        add("llama trader_llama", Family.CAMEL, 0xBB9E70, 0xEBE0BF, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.TAMEABLE, AlienTraits.Trait.SPITTER, AlienTraits.Trait.HERDING);
        add("magma_cube", Family.MAGMA, 0x492A21, 0xF5A225, AlienTraits.Trait.THERMAL_IMMUNITY,
                AlienTraits.Trait.SPLITTER, AlienTraits.Trait.LEAPER);
        add("ocelot", Family.FELINE, 0xE0BC65, 0x644C2D, AlienTraits.Trait.FISH_HUNTER,
                AlienTraits.Trait.SHY, AlienTraits.Trait.LEAPER);
        add("panda", Family.PANDA, 0xE5E2D5, 0x332F31, AlienTraits.Trait.GRAZER,
                AlienTraits.Trait.FOOD_MOTIVATED, AlienTraits.Trait.SELF_DEFENCE);
        add("parrot", Family.PARROT, 0xD84337, 0x416DC1, AlienTraits.Trait.TAMEABLE,
                AlienTraits.Trait.SLOW_FALL, AlienTraits.Trait.CALLER);
        add("phantom", Family.BAT, 0x596589, 0x88B275, AlienTraits.Trait.NOCTURNAL_SPAWN,
                AlienTraits.Trait.SUN_SENSITIVE, AlienTraits.Trait.CHARGER, AlienTraits.Trait.UNDEAD);
        add("pig", Family.PIG, 0xDD9B94, 0x9E6061, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.FOOD_MOTIVATED, AlienTraits.Trait.HERDING);
        add("piglin piglin_brute", Family.PIGLIN, 0xC39178, 0x69503E, AlienTraits.Trait.WEAPON_USER,
                AlienTraits.Trait.PACK_GUARD, AlienTraits.Trait.SCAVENGER, AlienTraits.Trait.TRADER);
        add("pillager vindicator", Family.VILLAGER, 0x8B9188, 0x604C46, AlienTraits.Trait.WEAPON_USER,
                AlienTraits.Trait.PACK_GUARD, AlienTraits.Trait.SELF_DEFENCE);
        add("polar_bear", Family.BEAR, 0xEBE7D3, 0x544F45, AlienTraits.Trait.FISH_HUNTER,
                AlienTraits.Trait.PACK_GUARD, AlienTraits.Trait.SELF_DEFENCE);
        add("pufferfish", Family.PUFFERFISH, 0xD8B34F, 0xC4B993, AlienTraits.Trait.VENOM,
                AlienTraits.Trait.THORNS, AlienTraits.Trait.HARDENING);
        add("rabbit", Family.RABBIT, 0xAC9275, 0xE3D8C8, AlienTraits.Trait.LEAPER,
                AlienTraits.Trait.SHY, AlienTraits.Trait.FOOD_MOTIVATED);
        add("ravager", Family.HOGLIN, 0x777A74, 0xC6BE9F, AlienTraits.Trait.HEAVY,
                AlienTraits.Trait.CHARGER, AlienTraits.Trait.SHOVING_BITE);
        add("salmon", Family.FISH, 0xA3574B, 0x788575, AlienTraits.Trait.SHY);
        add("sheep", Family.SHEEP, 0xE9E3D4, 0xB29E8C, AlienTraits.Trait.WOOLLY,
                AlienTraits.Trait.GRAZER, AlienTraits.Trait.FOOD_MOTIVATED, AlienTraits.Trait.HERDING);
        add("shulker", Family.SHULKER, 0x94669D, 0xD3C39B, AlienTraits.Trait.LEVITATING,
                AlienTraits.Trait.SPITTER, AlienTraits.Trait.ARMOUR_PLATING, AlienTraits.Trait.COUNTER_BLINK);
        add("skeleton stray", Family.SKELETON, 0xC8C6B7, 0x7A8184, AlienTraits.Trait.ARROW_SHOT,
                AlienTraits.Trait.SUN_SENSITIVE, AlienTraits.Trait.UNDEAD);
        add("skeleton_horse zombie_horse", Family.HORSE, 0xB3B49C, 0x667261,
                AlienTraits.Trait.RIDEABLE, AlienTraits.Trait.UNDEAD);
        add("slime", Family.SLIME, 0x81B85E, 0x4E8640, AlienTraits.Trait.SPLITTER,
                AlienTraits.Trait.LEAPER);
        add("sniffer", Family.SNIFFER, 0x906343, 0x5E813B, AlienTraits.Trait.CURIOUS,
                AlienTraits.Trait.GRAZER, AlienTraits.Trait.FOOD_MOTIVATED);
        add("snow_golem", Family.SNOW_GOLEM, 0xEEEAE0, 0xBE7633, AlienTraits.Trait.SPITTER,
                AlienTraits.Trait.SNOW_TRAIL, AlienTraits.Trait.WATER_SENSITIVE);
        add("spider", Family.SPIDER, 0x514336, 0xB62D29, AlienTraits.Trait.CLIMBER,
                AlienTraits.Trait.DARK_SPAWN);
        add("squid", Family.SQUID, 0x4A6178, 0xCDB7AA, AlienTraits.Trait.INK_CLOUD);
        add("strider", Family.STRIDER, 0xB65F60, 0xC2B5A5, AlienTraits.Trait.RIDEABLE,
                AlienTraits.Trait.THERMAL_IMMUNITY);
        add("tadpole", Family.FISH, 0x6C5039, 0x9B7750, AlienTraits.Trait.SHY);
        add("tropical_fish", Family.FISH, 0xECAB54, 0x6397B4, AlienTraits.Trait.SHY);
        add("turtle", Family.TURTLE, 0x658D48, 0xB9B779, AlienTraits.Trait.AMPHIBIOUS,
                AlienTraits.Trait.ARMOUR_PLATING, AlienTraits.Trait.MOLT, AlienTraits.Trait.EGG_LAYER);
        add("vex", Family.VEX, 0xA2B6C3, 0xD7E8EF, AlienTraits.Trait.WEAPON_USER,
                AlienTraits.Trait.CHARGER);
        add("villager wandering_trader", Family.VILLAGER, 0xB08A6A, 0x87674F,
                AlienTraits.Trait.TRADER, AlienTraits.Trait.SHY);
        add("warden", Family.WARDEN, 0x244848, 0x9DD8CB, AlienTraits.Trait.BLIND_ECHOLOCATION,
                AlienTraits.Trait.SONIC_BOOM, AlienTraits.Trait.HEAVY, AlienTraits.Trait.SELF_DEFENCE);
        add("wither", Family.WITHER, 0x393A3D, 0x7A7D79, AlienTraits.Trait.WITHERING,
                AlienTraits.Trait.FIREBALL, AlienTraits.Trait.UNDEAD, AlienTraits.Trait.HEAVY);
        add("wither_skeleton", Family.SKELETON, 0x3B3D3A, 0x77766C, AlienTraits.Trait.WITHERING,
                AlienTraits.Trait.WEAPON_USER, AlienTraits.Trait.UNDEAD, AlienTraits.Trait.THERMAL_IMMUNITY);
        add("wolf", Family.CANINE, 0xB8B4A7, 0x6D665C, AlienTraits.Trait.TAMEABLE,
                AlienTraits.Trait.LOYAL_COMPANION, AlienTraits.Trait.PACK_GUARD, AlienTraits.Trait.SELF_DEFENCE);
        add("zombified_piglin", Family.PIGLIN, 0xA39177, 0x8E6555, AlienTraits.Trait.UNDEAD,
                AlienTraits.Trait.WEAPON_USER, AlienTraits.Trait.PACK_GUARD, AlienTraits.Trait.THERMAL_IMMUNITY);
    }

    /**
     * Prefixes each space-separated id with "minecraft:" and stores a fresh Profile. A repeated id
     * throws IllegalStateException during class initialisation, which makes the whole class
     * unusable. Passing the same trait twice also fails, because `Set.of` rejects duplicate
     * elements.
     */
    private static void add(String ids, Family family, int color, int accent,
            AlienTraits.Trait... traits) {
        for (String id : ids.split(" ")) {
            if (PROFILES.put("minecraft:" + id, new Profile(family, color, accent, Set.of(traits))) != null) {
                throw new IllegalStateException("Duplicate mob: " + id);
            }
        }
    }

    /**
     * Read-only view over the live key set, so it reflects the map but callers cannot remove
     * entries.
     */
    public static Set<String> ids() {
        return Collections.unmodifiableSet(PROFILES.keySet());
    }

    /**
     * Exact lookup only; returns null for any id not in the table, including "stellarascent:" ids.
     */
    public static Profile profile(String id) {
        return PROFILES.get(id);
    }

    /**
     * Null-safe liveness check used by `extract` before reading a donor; it says nothing about
     * whether the type is in the table.
     */
    public static boolean supported(Mob mob) {
        return mob != null && mob.isAlive() && !mob.isRemoved();
    }

    /**
     * Listed ids return their table profile unchanged. For other types, a base profile is borrowed
     * from the first matching vanilla superclass, then traits are added from the mob's own class,
     * tags and attributes. Example: an unlisted mob extending Cow starts with the cow traits,
     * keeps the cow family and colours, and adds FOOD_MOTIVATED because it is an Animal.
     */
    public static Profile profile(Mob mob) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        Profile known = profile(id);
        if (known != null) {
            return known;
        }
        // Order matters only where one class extends another; the first matching branch wins, and
        // a mob matching none keeps a null base.
        Profile base = null;
        if (mob instanceof net.minecraft.world.entity.animal.Cow) {
            base = profile("minecraft:cow");
        } else if (mob instanceof net.minecraft.world.entity.animal.Sheep) {
            base = profile("minecraft:sheep");
        } else if (mob instanceof net.minecraft.world.entity.animal.Wolf) {
            base = profile("minecraft:wolf");
        } else if (mob instanceof net.minecraft.world.entity.animal.Cat) {
            base = profile("minecraft:cat");
        } else if (mob instanceof net.minecraft.world.entity.animal.horse.AbstractHorse) {
            base = profile("minecraft:horse");
        } else if (mob instanceof net.minecraft.world.entity.monster.AbstractSkeleton) {
            base = profile("minecraft:skeleton");
        } else if (mob instanceof net.minecraft.world.entity.monster.Zombie) {
            base = profile("minecraft:zombie");
        } else if (mob instanceof net.minecraft.world.entity.monster.Spider) {
            base = profile("minecraft:spider");
        } else if (mob instanceof net.minecraft.world.entity.monster.Slime) {
            base = profile("minecraft:slime");
        }
        // An EnumSet lets the later adds ignore repeats without any checks.
        java.util.EnumSet<AlienTraits.Trait> traits =
                java.util.EnumSet.noneOf(AlienTraits.Trait.class);
        if (base != null) {
            traits.addAll(base.traits);
        }
        boolean flying = flying(mob);
        boolean aquatic = aquatic(mob);
        boolean hostile = mob.getType().getCategory() == net.minecraft.world.entity.MobCategory.MONSTER;
        // Guarantees at least one trait before the property-based ones are added; a
        // MONSTER-category mob gets SELF_DEFENCE, anything else gets CURIOUS.
        if (traits.isEmpty()) {
            traits.add(hostile ? AlienTraits.Trait.SELF_DEFENCE : AlienTraits.Trait.CURIOUS);
        }
        if (mob instanceof net.minecraft.world.entity.TamableAnimal) {
            traits.add(AlienTraits.Trait.TAMEABLE);
            traits.add(AlienTraits.Trait.LOYAL_COMPANION);
        }
        if (mob instanceof net.minecraft.world.entity.animal.Animal) {
            traits.add(AlienTraits.Trait.FOOD_MOTIVATED);
        }
        if (mob.fireImmune()) {
            traits.add(AlienTraits.Trait.THERMAL_IMMUNITY);
        }
        if (mob.getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD)) {
            traits.add(AlienTraits.Trait.UNDEAD);
        }
        if (flying) {
            traits.add(AlienTraits.Trait.SLOW_FALL);
        }
        if (aquatic) {
            traits.add(AlienTraits.Trait.AMPHIBIOUS);
        }
        // Base armour of 2 or more counts as plating; a missing ARMOR attribute reads as the
        // fallback 0 and never qualifies.
        if (attribute(mob, Attributes.ARMOR, 0) >= 2) {
            traits.add(AlienTraits.Trait.ARMOUR_PLATING);
        }
        // A missing MAX_HEALTH attribute falls back to 20, below the threshold of 100, so only
        // mobs with a large base health become HEAVY.
        if (attribute(mob, Attributes.MAX_HEALTH, 20) >= 100) {
            traits.add(AlienTraits.Trait.HEAVY);
        }
        // The OR with 0x404040 sets bit 0x40 in each channel and the mask keeps the low seven bits
        // of the hash, so every channel lies in 0x40..0x7F. The same id always hashes to the same
        // colour.
        int color = 0x404040 | ((int) FloraGenome.mix(id.hashCode()) & 0x7F7F7F);
        // The family falls back in this order: borrowed base, then aquatic as FISH, then flying as
        // BIRD, then MONSTER category as HUMANOID, otherwise ALIEN.
        Family family = base != null ? base.family
                : aquatic ? Family.FISH
                : flying ? Family.BIRD
                : hostile ? Family.HUMANOID : Family.ALIEN;
        // XOR with 0x3F3F3F flips the low six bits of each channel and keeps the 0x40 bit, so the
        // accent also stays within 0x40..0x7F. For example, a channel of 0x41 becomes 0x7E.
        return new Profile(family, base != null ? base.color : color,
                base != null ? base.accent : color ^ 0x3F3F3F,
                Set.copyOf(traits));
    }

    /**
     * Listed ids are decided only by their family through `flying(String)`; for example a chicken
     * is BIRD and therefore not flying here. Unlisted mobs are judged by class or by their current
     * navigation object.
     */
    public static boolean flying(Mob mob) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        if (profile(id) != null) {
            return flying(id);
        }
        return mob instanceof net.minecraft.world.entity.FlyingMob
                || mob instanceof net.minecraft.world.entity.animal.FlyingAnimal
                || mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
    }

    /**
     * Same split as `flying(Mob)`: the table family decides for listed ids, while unlisted mobs
     * count as aquatic through class, water-bound navigation or a water spawn category.
     */
    public static boolean aquatic(Mob mob) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        if (profile(id) != null) {
            return aquatic(id);
        }
        return mob instanceof net.minecraft.world.entity.animal.WaterAnimal
                || mob.getNavigation() instanceof net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation
                || switch (mob.getType().getCategory()) {
                case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> true;
                default -> false;
                };
    }

    /**
     * Returns false both for unlisted ids and for listed ids whose family is not in the case list.
     */
    public static boolean flying(String id) {
        Profile p = profile(id);
        if (p != null) {
            switch (p.family) {
                case PARROT, BAT, BEE, BLAZE, BREEZE, GHAST, WITHER, DRAGON, ALLAY, VEX: return true;
                default: break;
            }
        }
        return false;
    }

    /**
     * FROG, TURTLE and the "drowned" HUMANOID entry are not in the case list, so these ids report
     * false even though their profiles carry AMPHIBIOUS.
     */
    public static boolean aquatic(String id) {
        Profile p = profile(id);
        if (p != null) {
            switch (p.family) {
                case AXOLOTL, FISH, PUFFERFISH, DOLPHIN, SQUID, GUARDIAN: return true;
                default: break;
            }
        }
        return false;
    }

    /**
     * Builds a standalone module tag for an id; unlisted ids still get a tag with family "ALIEN"
     * and the default colours.
     */
    public static CompoundTag module(String id) {
        return module(id, profile(id));
    }

    /**
     * The signature is derived from the id hash alone, so every module built from one id carries
     * the same value; `extract` replaces it with the per-mob seed.
     */
    private static CompoundTag module(String id, Profile p) {
        CompoundTag t = new CompoundTag();
        t.putString("Source", id);
        t.putString("Family", p == null ? "ALIEN" : p.family.name());
        t.putLong("Signature", FloraGenome.mix(id.hashCode()));
        t.putInt("Color", p == null ? 0x658B77 : p.color);
        t.putInt("Accent", p == null ? 0xA5C6B1 : p.accent);
        return t;
    }

    /**
     * A stored phenotype is returned as a copy, so callers such as `cross` can edit the result
     * without altering the source DNA. Without one, five modules are synthesised from the flat
     * genome fields, and absent keys read as 0, false or empty.
     */
    public static CompoundTag phenotype(CompoundTag dna) {
        if (dna.contains("Phenotype")) {
            return dna.getCompound("Phenotype").copy();
        }
        CompoundTag out = new CompoundTag();
        for (String key : MODULES) {
            // "stellarascent:alien" has no table entry, so each module starts with family "ALIEN"
            // and default colours before the DNA-derived values overwrite them.
            CompoundTag m = module("stellarascent:alien");
            m.putBoolean("Flying", dna.getBoolean("Flying"));
            m.putBoolean("Aquatic", dna.getBoolean("Aquatic"));
            m.putInt("Plan", dna.getInt("BodyPlan"));
            m.putInt("Horns", dna.getInt("Horns"));
            m.putInt("Mouth", dna.getInt("Mouth"));
            m.putInt("Antennas", dna.getInt("Antennas"));
            m.putInt("Tail", dna.getInt("Tail"));
            // Head modules take the eye count, Limbs modules the limb count, and Body, Covering
            // and Appendages all take the wing count.
            m.putInt("Count", dna.getInt(key.equals("Limbs") ? "Limbs" : key.equals("Head") ? "Eyes" : "Wings"));
            // `HSBtoRGB` returns ARGB with full alpha; the mask keeps only the RGB part. For
            // example, Hue 0, Saturation 1, Value 1 gives 0xFFFF0000, which is stored as 0xFF0000.
            m.putInt("Color", java.awt.Color.HSBtoRGB(dna.getFloat("Hue"), dna.getFloat("Saturation"),
                    dna.getFloat("Value")) & 0xFFFFFF);
            m.putLong("Signature", dna.getLong("GenomeSeed"));
            m.put("Morphology", dna.getCompound("Morphology").copy());
            m.put("Variation", dna.getCompound("Variation").copy());
            // Colour loci are copied only when present, so a DNA without them produces modules
            // that lack these keys rather than having them set to zero.
            for (String locus : List.of("Hue", "SecondaryHue", "AccentHue", "Saturation", "Value", "PatternScale")) {
                if (dna.contains(locus)) {
                    m.put(locus, dna.get(locus).copy());
                }
            }
            out.put(key, m);
        }
        return out;
    }

    /**
     * Whether any phenotype module carries a non-alien family or comes from a
     * non-alien source.
     */
    public static boolean foreignAnatomy(CompoundTag dna) {
        // When there is no phenotype, the lookups yield empty compounds with an empty Family and
        // Source, and `nativeSource("")` is false, so the result is false.
        CompoundTag p = dna.getCompound("Phenotype");
        return MODULES.stream().anyMatch(k -> {
            CompoundTag part = p.getCompound(k);
            String source = part.getString("Source");
            return (!part.getString("Family").isEmpty() && !part.getString("Family").equals("ALIEN"))
                    || nativeSource(source);
        });
    }

    /**
     * True for any namespaced id except the three alien identities. For example, "minecraft:cow"
     * gives true, while "stellarascent:alien" and "alien:x" give false. A string without a colon,
     * including the empty string, is never native.
     */
    public static boolean nativeSource(String source) {
        return source.contains(":") && !source.equals("stellarascent:alien")
                && !source.equals("stellarascent:procedural_alien") && !source.startsWith("alien:");
    }

    /**
     * The offspring starts from a copy of parent `a`'s phenotype and takes two modules from `b`:
     * either Head or Body, plus one of Limbs, Covering or Appendages chosen by shuffling. The
     * other three modules stay from `a`. With a seeded Random the same inputs always give the same
     * child.
     */
    public static CompoundTag cross(CompoundTag a, CompoundTag b, java.util.Random r) {
        CompoundTag aa = phenotype(a);
        CompoundTag bb = phenotype(b);
        ArrayList<String> remaining = new ArrayList<>(List.of("Limbs", "Covering", "Appendages"));
        Collections.shuffle(remaining, r);
        String primary = r.nextBoolean() ? "Head" : "Body";
        aa.put(primary, bb.getCompound(primary).copy());
        aa.put(remaining.getFirst(), bb.getCompound(remaining.getFirst()).copy());
        return aa;
    }

    /**
     * Procedural aliens hand over their own DNA directly. Other mobs get a genome generated from a
     * seed of type and appearance, which is then overwritten with fields taken from the vanilla
     * mob.
     */
    public static CompoundTag extract(Mob mob) {
        if (!supported(mob)) {
            throw new IllegalArgumentException("DNA donor must be a live mob");
        }
        if (mob instanceof ProceduralAlienEntity alien) {
            return alien.extractDna();
        }
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        Profile p = profile(mob);
        CompoundTag appearance = new CompoundTag();
        // A failure while saving or filtering the donor's data leaves an empty appearance rather
        // than aborting the extraction.
        try {
            appearance = cosmeticAppearance(mob.saveWithoutId(new CompoundTag()));
        } catch (RuntimeException ignored) {
            appearance = new CompoundTag();
        }
        // The id hash is combined with the appearance hash shifted into the upper 32 bits, so two
        // mobs of the same type and look get the same seed, while a different variant usually
        // changes it.
        long seed = FloraGenome.mix(id.hashCode() ^ ((long) appearance.hashCode() << 32));
        // The template entity exists only to run genome generation; it is never added to the
        // level, and the finally block discards it even when generation or extraction throws.
        ProceduralAlienEntity template = ModEntities.PROCEDURAL_ALIEN.get()
                .create(mob.level());
        if (template == null) {
            throw new IllegalStateException("Native DNA template is unavailable");
        }
        CompoundTag dna;
        try {
            template.generateGenome(seed);
            dna = template.extractDna();
        } finally {
            template.discard();
        }
        dna.remove("ResourceItem");
        dna.putString("VanillaType", id);
        dna.put("VanillaAppearance", appearance);
        String name = mob.getType().getDescription().getString();
        // Species names are capped at 64 characters.
        dna.putString("Species", name.length() > 64 ? name.substring(0, 64) : name);
        boolean water = aquatic(mob);
        boolean air = flying(mob);
        dna.putBoolean("Aquatic", water);
        dna.putBoolean("Flying", air);
        dna.putBoolean("Aggressive",
                mob.getType().getCategory() == net.minecraft.world.entity.MobCategory.MONSTER);
        dna.putBoolean("Friendly",
                mob.getType().getCategory() != net.minecraft.world.entity.MobCategory.MONSTER);
        // All body proportions are reset to 1 and the eye count to 2, replacing whatever the
        // seeded genome produced, so a vanilla donor always starts from the same neutral shape.
        dna.putFloat("BodyScale", 1.0F);
        dna.putFloat("BodyWidth", 1.0F);
        dna.putFloat("BodyHeight", 1.0F);
        dna.putFloat("BodyDepth", 1.0F);
        dna.putInt("Eyes", 2);
        dna.putInt("Horns", p.family == Family.BOVINE || p.family == Family.GOAT ? 2 : 0);
        dna.putInt("Antennas", p.family == Family.BEE ? 2 : 0);
        // Water takes precedence over air. Otherwise, plan 1 covers quadruped families and
        // unlisted ALIEN-family animals, and everything else is 0. For example, a wolf (CANINE)
        // gets 1 and a skeleton gets 0.
        dna.putInt("BodyPlan", water ? 7 : air ? 8 : quadruped(p.family)
                || p.family == Family.ALIEN && mob instanceof net.minecraft.world.entity.animal.Animal ? 1 : 0);
        // Unlisted ALIEN-family animals are given four limbs; every other family uses `limbs`, so
        // a spider gets 8 and a chicken (BIRD) gets 2.
        dna.putInt("Limbs", p.family == Family.ALIEN && mob instanceof net.minecraft.world.entity.animal.Animal
                ? 4 : limbs(p.family));
        dna.putInt("Wings", air ? 2 : 0);
        dna.putInt("Fins", water ? 2 : 0);
        dna.put("Traits", Genomes.traits(p.traits));
        dna.put("Temperament", Genomes.record(AlienPersonality.of(seed, p.traits)));
        // Built before "Phenotype" is set on this DNA, so `phenotype` synthesises modules from the
        // fields written just above; only ALIEN-family donors use these synthesised modules.
        CompoundTag generic = phenotype(dna);
        CompoundTag phenotype = new CompoundTag();
        for (String key : MODULES) {
            // Listed families start from the plain table module, and ALIEN-family donors from the
            // synthesised one. Both then get the same source, family, flags, appearance and
            // per-mob seed, so all five modules of one donor are identical apart from their
            // position.
            CompoundTag module = p.family == Family.ALIEN ? generic.getCompound(key).copy() : module(id, p);
            module.putString("Source", id);
            module.putString("Family", p.family.name());
            module.putBoolean("Flying", air);
            module.putBoolean("Aquatic", water);
            module.put("Appearance", appearance.copy());
            module.putLong("Signature", seed);
            // Unlisted types keep the profile colour; listed ones go through `appearanceColor`, so
            // variants such as a brown mooshroom get their own colour.
            module.putInt("Color", profile(id) == null ? p.color : appearanceColor(id, appearance));
            if (mob instanceof net.minecraft.world.entity.animal.Sheep sheep) {
                // A sheep's current dye colour overrides any table or variant colour.
                module.putInt("Color", sheep.getColor().getTextureDiffuseColor());
            }
            phenotype.put(key, module);
        }
        dna.put("Phenotype", phenotype);
        CompoundTag stats = new CompoundTag();
        // Missing attributes fall back to 0.42 for jump strength, 16 for follow range and 0 for
        // the rest, and all values pass through the ±1,000,000 clamp in `attribute`.
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : List.of(
                Attributes.MAX_HEALTH, Attributes.MOVEMENT_SPEED, Attributes.ATTACK_DAMAGE,
                Attributes.ARMOR, Attributes.JUMP_STRENGTH, Attributes.KNOCKBACK_RESISTANCE,
                Attributes.FOLLOW_RANGE)) {
            stats.putDouble(BuiltInRegistries.ATTRIBUTE.getKey(attr.value()).toString(),
                    attribute(mob, attr, attr == Attributes.JUMP_STRENGTH ? 0.42
                            : attr == Attributes.FOLLOW_RANGE ? 16 : 0));
        }
        dna.put("Stats", stats);
        // Vanilla babies are half-scale; adult proportions describe the inheritable pose.
        float adult = mob.isBaby() ? 2.0F : 1.0F;
        // Doubling a baby's box before clamping means a baby 0.7 blocks tall is recorded as 1.4. A
        // non-finite size becomes 1.0, and any other value is held within 0.05..32.
        float height = dimension(mob.getBbHeight() * adult);
        float width = dimension(mob.getBbWidth() * adult);
        dna.putFloat("AdultHeight", height);
        dna.putFloat("AdultWidth", width);
        // Writes into the module compounds already stored under "Phenotype", so the source size is
        // added to the DNA after the phenotype has been attached.
        for (String key : MODULES) {
            CompoundTag module = phenotype.getCompound(key);
            module.putFloat("SourceHeight", height);
            module.putFloat("SourceWidth", width);
        }
        dna.put("Voice", VoiceGenome.capture(mob));
        return dna;
    }

    /**
     * Returns the table colour, or a fixed default for unlisted ids, unless one of the ids below
     * has a recognised variant field in the filtered appearance.
     */
    public static int appearanceColor(String id, CompoundTag appearance) {
        var p = profile(id);
        int base = p == null ? 0x658B77 : p.color();
        if (id.equals("minecraft:mooshroom")) {
            // Any mooshroom type other than "brown", including a missing type, takes the second
            // colour.
            return appearance.getString("MooshroomType").equals("brown") ? 0x82614C : 0xB04438;
        }
        if (id.equals("minecraft:axolotl")) {
            // Variants 0 to 3 each have a colour, and any other value, including negatives, takes
            // the default branch.
            return switch (appearance.getInt("Variant")) {
            case 0 -> 0xEEB4CB;
            case 1 -> 0x867847;
            case 2 -> 0xE6C34C;
            case 3 -> 0x77B8BC;
            default -> 0x746FC5;
            };
        }
        if (id.equals("minecraft:rabbit")) {
            return switch (appearance.getInt("RabbitType")) {
            // A missing RabbitType reads as 0 and falls through to the table colour.
            case 1, 3, 99 -> 0xE4E0D3;
            case 2 -> 0x383733;
            case 4 -> 0xC99E56;
            case 5 -> 0x948A77;
            default -> base;
            };
        }
        if (id.equals("minecraft:horse")) {
            // Only the low byte of the variant selects among seven colours; values from 6 to 255
            // share the default branch.
            int type = appearance.getInt("Variant") & 0xFF;
            return switch (type) {
            case 0 -> 0xDDD7C5;
            case 1 -> 0xC9B782;
            case 2 -> 0x9F5B37;
            case 3 -> 0x78553C;
            case 4 -> 0x34312F;
            case 5 -> 0x989187;
            default -> 0x4E3B2F;
            };
        }
        // Only the "snow" type is recoloured; every other fox keeps the table colour.
        if (id.equals("minecraft:fox") && appearance.getString("Type").equals("snow")) {
            return 0xE3E4DC;
        }
        if (id.equals("minecraft:cat")) {
            // Both spellings of the variant key are checked before falling back to the base colour.
            String variant = appearance.getString("variant");
            if (variant.isEmpty()) {
                variant = appearance.getString("Variant");
            }
            // Stripping the "minecraft:" prefix lets both namespaced and bare variant names match
            // the same cases.
            return switch (variant.replace("minecraft:", "")) {
            case "black", "tuxedo" -> 0x363537;
            case "all_black" -> 0x27282C;
            case "red" -> 0xC28A4B;
            case "white", "ragdoll", "siamese" -> 0xD6CDB7;
            case "persian" -> 0xC0B5A2;
            case "british_shorthair" -> 0x7C838A;
            case "jellie" -> 0xA5A29A;
            default -> base;
            };
        }
        return base;
    }

    /**
     * Families with an explicit case override the quadruped rule; CREEPER is listed because it is
     * not in the quadruped set but still gets four.
     */
    public static int limbs(Family f) {
        return switch (f) {
            case FISH, PUFFERFISH, SLIME, MAGMA, BLAZE, BREEZE, GHAST, WITHER, GUARDIAN, SHULKER -> 0;
            case SQUID -> 8;
            case BEE, SILVERFISH -> 6;
            case SPIDER -> 8;
            case CREEPER -> 4;
            default -> quadruped(f) ? 4 : 2;
        };
    }

    /**
     * This set also drives `limbs` and the body plan chosen in `extract`; DRAGON and FROG are
     * included here.
     */
    public static boolean quadruped(Family f) {
        return switch (f) {
            case BOVINE, PIG, SHEEP, CANINE, FELINE, HORSE, CAMEL, RABBIT, GOAT, PANDA,
                    BEAR, TURTLE, ARMADILLO, FROG, AXOLOTL, DRAGON, SNIFFER, HOGLIN -> true;
            default -> false;
        };
    }

    /**
     * DNA without "VanillaType" becomes a baby procedural alien, or null when that entity cannot
     * be created. Vanilla DNA returns null for an unparsable or unregistered id, for a non-Mob
     * entity, or for any runtime failure while applying the DNA. The returned mob is not added to
     * the level.
     */
    public static Mob hatch(net.minecraft.world.level.Level level, CompoundTag dna) {
        if (!dna.contains("VanillaType")) {
            ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get()
                    .create(level);
            if (alien != null) {
                alien.applyDna(dna);
                alien.hatchBaby();
            }
            return alien;
        }
        ResourceLocation key = ResourceLocation.tryParse(dna.getString("VanillaType"));
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            return null;
        }
        net.minecraft.world.entity.Entity entity = null;
        try {
            entity = BuiltInRegistries.ENTITY_TYPE.get(key).create(level);
            if (!(entity instanceof Mob mob)) {
                if (entity != null) {
                    entity.discard();
                }
                return null;
            }
            // The stored appearance is filtered again here, so only the whitelisted fields can
            // reach `load`, even if the DNA tag was edited.
            CompoundTag appearance = cosmeticAppearance(dna.getCompound("VanillaAppearance"));
            if (!appearance.isEmpty()) {
                // Merging into the fresh mob's full save data keeps every other field at its
                // default, so `load` changes only the cosmetic keys.
                CompoundTag data = mob.saveWithoutId(new CompoundTag());
                data.merge(appearance);
                mob.load(data);
            }
            // Ageable mobs start at the baby age, and zombies use their own baby flag; other mobs
            // hatch at full size.
            if (mob instanceof net.minecraft.world.entity.AgeableMob ageable) {
                ageable.setAge(net.minecraft.world.entity.AgeableMob.BABY_START_AGE);
            } else if (mob instanceof net.minecraft.world.entity.monster.Zombie zombie) {
                zombie.setBaby(true);
            }
            // Marked persistent so the hatched mob is not despawned, and healed to full because
            // `load` may have changed the maximum health.
            mob.setPersistenceRequired();
            mob.setHealth(mob.getMaxHealth());
            return mob;
        } catch (RuntimeException incompatibleFactoryOrAppearance) {
            // An incompatible entity factory or appearance field yields no mob instead of failing.
            if (entity != null) {
                entity.discard();
            }
            return null;
        }
    }

    /**
     * Non-finite sizes become 1.0, and other values are held within 0.05..32 blocks.
     */
    private static float dimension(float value) {
        return Float.isFinite(value) ? Math.clamp(value, 0.05F, 32.0F) : 1.0F;
    }

    /**
     * Reads the base value without modifiers. A missing attribute and a non-finite value both
     * return the fallback, and other values are clamped to ±1,000,000.
     */
    private static double attribute(Mob mob, net.minecraft.core.Holder<
            net.minecraft.world.entity.ai.attributes.Attribute> attr, double fallback) {
        var instance = mob.getAttribute(attr);
        double value = instance == null ? fallback : instance.getBaseValue();
        return Double.isFinite(value) ? Math.clamp(value, -1_000_000, 1_000_000) : fallback;
    }

    /**
     * Used both when reading a live mob and again when hatching, so both directions pass through
     * the same whitelist and limits.
     */
    static CompoundTag cosmeticAppearance(CompoundTag saved) {
        CompoundTag out = new CompoundTag();
        // Only the listed scalar appearance fields are copied, never the whole saved entity.
        for (String key : List.of("Variant", "variant", "CatType", "Color", "RabbitType", "Size",
                "Type", "MainGene", "HiddenGene", "HasLeftHorn", "HasRightHorn", "Strength",
                "MooshroomType")) {
            net.minecraft.nbt.Tag value = saved.get(key);
            // Strings longer than 128 characters are dropped rather than truncated.
            if (value instanceof net.minecraft.nbt.StringTag text) {
                if (text.getAsString().length() <= 128) {
                    out.put(key, text.copy());
                }
            } else if (value instanceof net.minecraft.nbt.NumericTag number
                    && Double.isFinite(number.getAsDouble())
                    && Math.abs(number.getAsDouble()) <= 1_000_000) {
                // Size is clamped to 0..127 and Strength to 0..5. For example, a saved Size of 300
                // becomes 127; other numeric keys are copied unchanged once they pass the finite
                // and ±1,000,000 check.
                if (key.equals("Size")) {
                    out.putInt(key, Math.clamp(number.getAsInt(), 0, 127));
                } else if (key.equals("Strength")) {
                    out.putInt(key, Math.clamp(number.getAsInt(), 0, 5));
                } else {
                    out.put(key, value.copy());
                }
            }
        }
        // An absent VillagerData reads as an empty compound, so no keys pass and nothing is
        // written.
        CompoundTag village = saved.getCompound("VillagerData");
        CompoundTag safe = new CompoundTag();
        for (String key : List.of("type", "profession")) {
            String value = village.getString(key);
            // Type and profession are kept only when they are non-empty, at most 128 characters
            // and parse as resource locations.
            if (!value.isEmpty() && value.length() <= 128
                    && net.minecraft.resources.ResourceLocation.tryParse(value) != null) {
                safe.putString(key, value);
            }
        }
        // A level is kept only when stored as a number, and is clamped to 1..5.
        if (village.contains("level", net.minecraft.nbt.Tag.TAG_ANY_NUMERIC)) {
            safe.putInt("level", Math.clamp(village.getInt("level"), 1, 5));
        }
        if (!safe.isEmpty()) {
            out.put("VillagerData", safe);
        }
        return out;
    }

    /**
     * Private constructor; the class is used only through its static members.
     */
    private VanillaGenes() {
    }
}
