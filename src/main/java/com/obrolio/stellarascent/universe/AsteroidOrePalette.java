/*
 * Gathers ore block ids outside the minecraft and stellarascent namespaces, from the c:ores and
 * forge:ores block tags and, when registry access is given, from ore configured features. The list
 * is cached per RegistryAccess, and a seeded subset of it is chosen through ResourceRoster. Ids
 * can be resolved to blocks and stored in NBT under ExtraOres. Each vein's material byte is chosen
 * deterministically from a hash.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.world.ecology.ResourceRoster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

/** Data-driven ore vocabulary for coherent asteroid veins. */
public final class AsteroidOrePalette {
    /**
     * Weak keys let an entry go once its RegistryAccess is no longer referenced elsewhere. The
     * synchronized methods guard the map.
     */
    private static final Map<RegistryAccess, List<String>> CANDIDATES = new WeakHashMap<>();

    /**
     * LIMIT caps how many ids read keeps; FIRST is the material byte of the first extra ore.
     */
    public static final int LIMIT = 20;
    public static final int FIRST = 12;

    public static List<String> select(long seed) {
        return select(seed, null);
    }

    public static List<String> select(long seed, RegistryAccess access) {
        return ResourceRoster.select(seed, candidates(access));
    }

    public static synchronized List<String> candidates(RegistryAccess access) {
        // A null access is never cached, so each such call rebuilds the list from the tags alone.
        if (access != null && CANDIDATES.containsKey(access)) return CANDIDATES.get(access);
        // The sorted set removes duplicates and gives the same order for the same set of ores, so
        // seeded selection stays repeatable.
        TreeSet<String> ores = new TreeSet<>();
        for (String name : List.of("c:ores", "forge:ores")) {
            BuiltInRegistries.BLOCK.getTag(TagKey.create(Registries.BLOCK, ResourceLocation.parse(name)))
                    .ifPresent(tag -> tag.forEach(holder -> {
                        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(holder.value());
                        if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("stellarascent"))
                            ores.add(id.toString());
                    }));
        }
        if (access != null) access.registry(Registries.CONFIGURED_FEATURE).ifPresent(features -> {
            for (ConfiguredFeature<?, ?> feature : features)
                if (feature.config() instanceof OreConfiguration config)
                    for (OreConfiguration.TargetBlockState target : config.targetStates) {
                        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(target.state.getBlock());
                        if (!id.getNamespace().equals("minecraft") && !id.getNamespace().equals("stellarascent"))
                            ores.add(id.toString());
                    }
        });
        List<String> result = List.copyOf(ores);
        if (access != null) CANDIDATES.put(access, result);
        return result;
    }

    public static synchronized void clearCandidates() {
        CANDIDATES.clear();
    }

    public static List<Block> resolve(List<String> ids) {
        return ids.stream().map(id -> {
            ResourceLocation key = ResourceLocation.tryParse(id);
            // Unparseable, unknown and air ids become stone, so the output keeps the size and
            // positions of the input.
            return key == null ? Blocks.STONE
                    : BuiltInRegistries.BLOCK.getOptional(key).filter(b -> b != Blocks.AIR).orElse(Blocks.STONE);
        }).toList();
    }

    public static List<String> read(CompoundTag tag) {
        ArrayList<String> out = new ArrayList<>();
        for (Tag raw : tag.getList("ExtraOres", Tag.TAG_STRING)) {
            // Invalid strings are skipped without counting toward LIMIT.
            if (out.size() == LIMIT) break;
            ResourceLocation id = ResourceLocation.tryParse(raw.getAsString());
            if (id != null) out.add(id.toString());
        }
        return List.copyOf(out);
    }

    public static void write(CompoundTag tag, List<String> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.valueOf(id)));
        tag.put("ExtraOres", list);
    }

    public static byte material(long vein, int base, int count) {
        long mixed = ProceduralUniverse.mix(vein ^ 0x4f52455f50414cL);
        // Only base 1 with count > 0 can become an ore, when the hash's low 4 bits are zero (about
        // 1 vein in 16). With count 3 and bits above 8 equal to 10, the result is 12 + 1 = 13.
        return base == 1 && count > 0 && (mixed & 15) == 0
                ? (byte) (FIRST + Math.floorMod(mixed >>> 8, count)) : (byte) base;
    }

    private AsteroidOrePalette() {}
}
