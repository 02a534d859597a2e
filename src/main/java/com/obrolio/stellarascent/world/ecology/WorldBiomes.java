package com.obrolio.stellarascent.world.ecology;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

/**
 * The biomes of a world as ecology sees them: each planet layer's palette (from the planet's
 * biome sources), and the native range a species records in its "Ecology" tag.
 */
public final class WorldBiomes {
    /** The biome's registry id, e.g. "minecraft:plains"; "minecraft:plains" for an unnamed holder. */
    public static String id(Holder<Biome> biome) {
        // Any holder without a registry key counts as plains, so such biomes share the plains id
        // in palettes and in fauna lookups.
        return biome.unwrapKey().map(key -> key.location().toString()).orElse("minecraft:plains");
    }

    /** The surface palette of a planet. */
    public static List<SpeciesRange.Biome> palette(RegistryAccess access, int planet) {
        return palette(access, planet, PlanetBiomes.Layer.SURFACE);
    }

    /**
     * The biomes one layer of a planet can hold, sorted by id, each marked water-only (ocean and
     * river) and wet (water-only, shores and swamps).
     */
    public static List<SpeciesRange.Biome> palette(RegistryAccess access, int planet, PlanetBiomes.Layer layer) {
        PlanetEnvironment recipe = PlanetEnvironment.of(UniverseRegistry.entry(planet).spec());
        Registry<Biome> registry = access.registryOrThrow(Registries.BIOME);
        List<SpeciesRange.Biome> out = new ArrayList<>();
        // A reshaped single-biome world is that one biome across its whole surface.
        java.util.Set<String> ids = layer == PlanetBiomes.Layer.SURFACE && recipe.singleBiome() && !recipe.original()
                ? java.util.Set.of("minecraft:" + recipe.biome())
                : PlanetBiomes.roster(access, recipe).getOrDefault(layer, java.util.Set.of());
        for (String id : ids) {
            // The id is parsed as a resource location, so a malformed id in the roster or recipe
            // throws here.
            var holder = registry.getHolder(net.minecraft.resources.ResourceKey.create(Registries.BIOME, ResourceLocation.parse(id)));
            // An id the registry does not hold is never water-only, and can be wet only through
            // its name.
            boolean waterOnly = holder.isPresent() && (holder.get().is(BiomeTags.IS_OCEAN) || holder.get().is(BiomeTags.IS_RIVER));
            // `&&` binds tighter than `||`, so the swamp and mangrove name checks apply even when
            // the holder is absent.
            boolean wet = waterOnly || holder.isPresent() && holder.get().is(BiomeTags.IS_BEACH)
                    || id.contains("swamp") || id.contains("mangrove");
            out.add(new SpeciesRange.Biome(id, waterOnly, wet));
        }
        return SpeciesRange.canonical(out);
    }

    /** The ecology tag of a species: its range and the world it is native to. */
    public static CompoundTag record(SpeciesRange range, String world) {
        CompoundTag tag = new CompoundTag();
        ListTag biomes = new ListTag();
        for (String biome : range.biomes()) biomes.add(StringTag.valueOf(biome));
        tag.put("Biomes", biomes);
        tag.putBoolean("Specialist", range.specialist());
        tag.putString("World", world);
        return tag;
    }

    /** True when the tag holds a recorded range. */
    public static boolean recorded(CompoundTag tag) {
        // A null tag or a tag without a "Biomes" list counts as unrecorded.
        return tag != null && tag.contains("Biomes", Tag.TAG_LIST);
    }

    /**
     * Reads a tag written by record; a missing "Biomes" list gives an empty range, and a missing
     * "Specialist" reads as false.
     */
    public static SpeciesRange range(CompoundTag tag) {
        List<String> biomes = new ArrayList<>();
        for (Tag biome : tag.getList("Biomes", Tag.TAG_STRING)) biomes.add(biome.getAsString());
        return new SpeciesRange(biomes, tag.getBoolean("Specialist"));
    }

    /** One tooltip line naming the range; the biomes themselves are in its hover text. */
    public static Component description(CompoundTag tag) {
        SpeciesRange range = range(tag);
        String world = tag.getString("World");
        String kind = range.specialist() ? "Specialist" : "Generalist";
        // An empty world name drops the " of ..." part.
        String where = world.isEmpty() ? "" : " of " + world;
        Component list = Component.literal(range.biomes().isEmpty() ? "No known biomes" : String.join("\n", range.biomes()));
        // "1 biome" is singular and every other count, zero included, is plural.
        return Component.literal(kind + ", native to " + range.biomes().size() + (range.biomes().size() == 1 ? " biome" : " biomes") + where)
                .withStyle(style -> style.withColor(ChatFormatting.DARK_AQUA).withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, list)));
    }

    /**
     * The trait rows of a scan, led by the native range when the scanned data (or its "Ecology"
     * entry) records one. The list is new and mutable.
     */
    public static List<Component> describe(List<Component> traits, CompoundTag data) {
        List<Component> out = new ArrayList<>();
        // Accepts either the ecology tag itself or a tag holding it under "Ecology". A missing
        // entry reads as an empty compound, so no range row is added. The data must not be null.
        CompoundTag ecology = recorded(data) ? data : data.getCompound("Ecology");
        if (recorded(ecology)) out.add(description(ecology));
        out.addAll(traits);
        return out;
    }

    private WorldBiomes() {
    }
}
