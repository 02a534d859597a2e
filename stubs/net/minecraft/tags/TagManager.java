// Plain stand-in for Minecraft's net.minecraft.tags.TagManager: the tags of the game's and NeoForge's data packs, bound when data loads.
package net.minecraft.tags;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.Tags;

/**
 * The tag lists that the data packs ship, for the tags that the project checks, each holding the stand-in's own
 * members of the game's list. Biomes are world data: an id that the world's biome registry lacks is skipped,
 * as the host skips optional entries.
 */
public final class TagManager {
    /**
     * Unlike the game, which reads its tag files from data packs, this stub binds only these fixed
     * lists, with every id in the default namespace.
     */
    private static final Map<TagKey<?>, List<String>> DATA = new LinkedHashMap<>();

    static {
        tag(BlockTags.DIRT, "dirt grass_block podzol coarse_dirt mycelium rooted_dirt moss_block mud muddy_mangrove_roots");
        tag(BlockTags.SAND, "sand");
        tag(BlockTags.ANIMALS_SPAWNABLE_ON, "grass_block");
        tag(BlockTags.TERRACOTTA, "terracotta red_terracotta");
        tag(BlockTags.LOGS, "oak_log spruce_log birch_log jungle_log acacia_log dark_oak_log");
        tag(BlockTags.LEAVES, "oak_leaves spruce_leaves birch_leaves jungle_leaves acacia_leaves dark_oak_leaves mangrove_leaves cherry_leaves");
        tag(BlockTags.SAPLINGS, "oak_sapling cherry_sapling");
        tag(BlockTags.FLOWERS, "dandelion poppy blue_orchid allium azure_bluet red_tulip orange_tulip white_tulip pink_tulip oxeye_daisy cornflower"
                + " lily_of_the_valley wither_rose sunflower lilac peony rose_bush cherry_leaves chorus_flower spore_blossom");
        tag(BlockTags.CROPS, "wheat");
        // An empty list binds the tag with no members, whereas the game's corals tag and its item
        // flowers tag are not empty.
        tag(BlockTags.CORALS, "");
        tag(BlockTags.FIRE, "fire soul_fire");
        tag(BlockTags.BASE_STONE_OVERWORLD, "stone granite diorite andesite tuff deepslate");
        tag(BlockTags.BASE_STONE_NETHER, "netherrack basalt");
        tag(BlockTags.STONE_ORE_REPLACEABLES, "stone granite diorite andesite");
        tag(BlockTags.IRON_ORES, "iron_ore deepslate_iron_ore");
        tag(BlockTags.COPPER_ORES, "copper_ore deepslate_copper_ore");
        tag(BlockTags.GOLD_ORES, "gold_ore deepslate_gold_ore");
        tag(BlockTags.REDSTONE_ORES, "redstone_ore deepslate_redstone_ore");
        tag(BlockTags.LAPIS_ORES, "lapis_ore deepslate_lapis_ore");
        tag(BlockTags.DIAMOND_ORES, "diamond_ore deepslate_diamond_ore");
        tag(BlockTags.EMERALD_ORES, "emerald_ore deepslate_emerald_ore");
        tag(BlockTags.OCCLUDES_VIBRATION_SIGNALS, "white_wool");
        tag(ItemTags.SAPLINGS, "oak_sapling");
        tag(ItemTags.FLOWERS, "");
        tag(Tags.Items.SEEDS, "wheat_seeds beetroot_seeds melon_seeds pumpkin_seeds torchflower_seeds pitcher_pod");
        tag(Tags.Items.CROPS, "wheat potato");
        tag(Tags.Items.MUSHROOMS, "red_mushroom brown_mushroom");
        tag(FluidTags.WATER, "water");
        tag(FluidTags.LAVA, "lava");
        tag(EntityTypeTags.UNDEAD, "zombie skeleton skeleton_horse wither phantom");
        tag(BiomeTags.IS_OCEAN, "ocean deep_ocean cold_ocean deep_cold_ocean lukewarm_ocean deep_lukewarm_ocean warm_ocean frozen_ocean deep_frozen_ocean");
        tag(BiomeTags.IS_RIVER, "river frozen_river");
        tag(BiomeTags.IS_BEACH, "beach snowy_beach");
        tag(BiomeTags.IS_BADLANDS, "badlands eroded_badlands wooded_badlands");
        tag(BiomeTags.IS_MOUNTAIN, "meadow frozen_peaks jagged_peaks stony_peaks snowy_slopes cherry_grove");
        tag(BiomeTags.IS_TAIGA, "taiga snowy_taiga old_growth_pine_taiga old_growth_spruce_taiga");
        tag(BiomeTags.IS_JUNGLE, "jungle sparse_jungle bamboo_jungle");
        tag(BiomeTags.IS_SAVANNA, "savanna savanna_plateau windswept_savanna");
        tag(BiomeTags.WITHOUT_WANDERING_TRADER_SPAWNS, "the_void");
    }

    private TagManager() {}

    private static void tag(TagKey<?> tag, String ids) { DATA.put(tag, ids.isEmpty() ? List.of() : List.of(ids.split(" "))); }

    /** Drops the tags bound before and binds each listed tag to the holders that the world's registries hold. */
    public static void bindTags(RegistryAccess registries) {
        Set<ResourceKey<?>> reset = new LinkedHashSet<>();
        for (TagKey<?> tag : DATA.keySet()) if (reset.add(tag.registry())) ((MappedRegistry<?>) registries.registryOrThrow(tag.registry())).resetTags();
        for (Map.Entry<TagKey<?>, List<String>> entry : DATA.entrySet()) bind(registries, entry.getKey(), entry.getValue());
    }

    private static <T> void bind(RegistryAccess registries, TagKey<T> tag, List<String> ids) {
        Registry<T> registry = registries.registryOrThrow(tag.registry());
        // Any id that the registry lacks is dropped silently, for blocks, items and every other
        // registry as much as for biomes, whereas the game's loader treats a missing required
        // entry as an error.
        List<Holder.Reference<T>> members = ids.stream().map(id -> registry.getHolder(ResourceLocation.withDefaultNamespace(id))).flatMap(Optional::stream).toList();
        ((MappedRegistry<T>) registry).bindTag(tag, members);
    }
}
