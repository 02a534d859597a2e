/*
 * Maps each species id, kept as an unsigned decimal string, to an item id drawn by hashing the
 * species over a sorted pool of candidates, and saves that map in the overworld's data storage.
 * item draws again only when the saved choice is missing, no longer passes allowedDrop or is no
 * longer registered. The drop handler applies the same allowedDrop rule to the loot of procedural
 * aliens.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/// Saved resource item per species: drawn once from a deterministic pool and
/// then remembered.
@EventBusSubscriber(modid = "stellarascent")
public final class SpeciesResources extends SavedData {
    /**
     * Keys are unsigned species strings and values item id strings; both go into the saved tag as
     * plain string entries.
     */
    private final Map<String, String> selected = new HashMap<>();
    /**
     * Built on the first draw and kept for this instance's life; it is never saved.
     */
    private List<ResourceLocation> pool;
    /** Whole path words that mark a modded item as a creative or cheat item. */
    private static final Set<String> CREATIVE_WORDS = Set.of(
            "creative", "debug", "infinite", "infinity", "inexhaustible", "unlimited");
    /// Vanilla items that survival play can't obtain, rejected by exact path.
    private static final Set<String> UNOBTAINABLE = Set.of(
            "air", "bedrock", "barrier", "light", "structure_void", "structure_block",
            "jigsaw", "command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "debug_stick", "knowledge_book", "spawner",
            "trial_spawner", "vault", "end_portal_frame", "budding_amethyst",
            "reinforced_deepslate", "suspicious_sand", "suspicious_gravel", "player_head",
            "frogspawn", "petrified_oak_slab", "dirt_path", "farmland", "bundle",
            "enchanted_book", "written_book", "filled_map", "tipped_arrow",
            "potion", "splash_potion", "lingering_potion", "suspicious_stew",
            "goat_horn", "firework_star");

    /// Vanilla items other than the unobtainable ones, spawn eggs and infested blocks.
    public static boolean survivalCandidate(ResourceLocation id) {
        // For example minecraft:diamond passes, while minecraft:zombie_spawn_egg,
        // minecraft:infested_stone and any id outside the minecraft namespace fail.
        return id.getNamespace().equals("minecraft")
                && !UNOBTAINABLE.contains(id.getPath())
                && !id.getPath().endsWith("spawn_egg")
                && !id.getPath().startsWith("infested_");
    }

    /// Modded items are allowed unless a whole word of their path marks them
    /// as creative.
    public static boolean allowedDrop(ResourceLocation id) {
        String path = id.getPath();
        if (id.getNamespace().equals("minecraft")) return survivalCandidate(id);
        // These two are excluded by exact id.
        if (id.toString().equals("stellarascent:time_warper")
                || id.toString().equals("create:handheld_worldshaper"))
            return false;
        // Splitting on slash, underscore, hyphen and dot matches whole words only:
        // mymod:creative_tank is rejected, but mymod:recreative is kept.
        for (String word : path.split("[/_\\-.]")) if (CREATIVE_WORDS.contains(word)) return false;
        return true;
    }

    public static SpeciesResources get(ServerLevel level) {
        // Always stored in the overworld whatever level is passed, so every dimension sees the
        // same choices.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SpeciesResources::new, SpeciesResources::load),
                "stellarascent_species_resources");
    }

    public Item item(ServerLevel level, long species) {
        String key = Long.toUnsignedString(species);
        var previous = ResourceLocation.tryParse(selected.getOrDefault(key, ""));
        // A species with no saved choice, or one that is now disallowed or unregistered, gets a
        // fresh draw.
        if (previous == null || !allowedDrop(previous)
                || !BuiltInRegistries.ITEM.containsKey(previous)) {
            if (pool == null) {
                // The TreeSet sorts and removes duplicates, so the pool order, and with it each
                // draw, depends only on which items exist, not on registry or recipe iteration
                // order.
                TreeSet<ResourceLocation> candidates = new TreeSet<>();
                for (var id : BuiltInRegistries.ITEM.keySet())
                    if (survivalCandidate(id)) candidates.add(id);
                // Modded items join the pool only as the result of some recipe; vanilla items come
                // from the registry filter alone.
                for (var recipe : level.getRecipeManager().getRecipes()) {
                    var result = recipe.value().getResultItem(level.registryAccess());
                    var id = BuiltInRegistries.ITEM.getKey(result.getItem());
                    if (!result.isEmpty() && !id.getNamespace().equals("minecraft") && allowedDrop(id))
                            candidates.add(id);
                }
                pool = List.copyOf(candidates);
            }
            // The species is mixed with a fixed constant and reduced with floorMod, so a negative
            // hash still gives an index from 0 to pool size minus one.
            var id = pool.get(Math.floorMod(ProceduralUniverse.mix(species ^ 0x5245534F55524345L), pool.size()));
            selected.put(key, id.toString());
            setDirty();
        }
        // Both branches read the choice back from selected; an entry that fails to parse or isn't
        // registered yields stone.
        var id = ResourceLocation.tryParse(selected.get(key));
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id) : Items.STONE;
    }

    /// Removes disallowed items from procedural alien drops.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        // Lowest priority runs this after other handlers, so drops they add are filtered too.
        if (event.getEntity() instanceof ProceduralAlienEntity) event.getDrops().removeIf(
                drop -> !allowedDrop(BuiltInRegistries.ITEM.getKey(drop.getItem().getItem())));
    }

    public static SpeciesResources load(CompoundTag tag, HolderLookup.Provider registries) {
        SpeciesResources data = new SpeciesResources();
        // Every key in the tag is taken as a species entry; the pool stays unbuilt until the next
        // draw.
        for (String key : tag.getAllKeys()) data.selected.put(key, tag.getString(key));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        selected.forEach(tag::putString);
        return tag;
    }
}
