/*
 * Builds scan records for biomes and keeps planet and moon records updated with how many of their
 * biomes have been found. scan reads the biome at a block, derives a title, layer and icon block,
 * and attaches a terrain sample from BiomePreviewSample. refresh counts biome ids against
 * DiscoveryData's per-world associations, and traits turns a scan compound into display lines.
 * Both scan and refresh build biome ids through id, so their counts line up.
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Biome surveys: scan records, per-planet biome discovery counts and display traits. */
public final class BiomeSurvey {
    public static String id(String biome) { return "biome:" + biome; }

    public static CompoundTag scan(ServerPlayer player, HugeWorldRuntime.Habitat habitat,
                                   BlockPos at) {
        Holder<Biome> biome = player.serverLevel().getBiome(at);
        // Throws if the biome holder has no registry key, so scan expects a registered biome.
        String registry = biome.unwrapKey().orElseThrow().location().toString();
        Biome value = biome.value();
        CompoundTag out = new CompoundTag();
        out.putBoolean("BiomeRecord", true);
        out.putBoolean("VanillaPlant", true);
        out.putString("Id", id(registry));
        out.putString("RegistryId", registry);
        out.putString("Category", "biome");
        // The title is the path after the namespace with each underscore-separated word
        // capitalised; for example, minecraft:dark_forest becomes Dark Forest.
        String path = registry.substring(registry.indexOf(':') + 1).replace('_', ' ');
        String title = Arrays.stream(path.split(" "))
                .map(part -> Character.toUpperCase(part.charAt(0)) + part.substring(1))
                .reduce((left, right) -> left + " " + right).orElse(path);
        out.putString("Name", title);
        out.putString("Species", title);
        out.putFloat("Temperature", value.getBaseTemperature());
        out.putBoolean("Precipitation", value.hasPrecipitation());
        // End habitats split by patch origin height, and anything below InteriorLayers.END_BASE -
        // 256 is Core. A non-inner habitat is Caves only when the planet's CAVES roster lists this
        // biome, and Surface otherwise.
        String layer = habitat.end() ? (habitat.frame().patch().originHeight() < InteriorLayers.END_BASE - 256 ? "Core" : "End")
                : habitat.inner() ? "Nether" : PlanetBiomes.roster(player.registryAccess(),
                PlanetEnvironment.of(UniverseRegistry.entry(habitat.planet()).spec())).get(PlanetBiomes.Layer.CAVES).contains(registry) ? "Caves" : "Surface";
        out.putString("Layer", layer);
        out.putInt("PlanetId", habitat.planet());
        DiscoveryWorlds.assign(out, UniverseRegistry.entry(habitat.planet()));
        // The icon block follows the layer string; Surface falls through to the default grass
        // block.
        Block block = switch (layer) { case "Nether" -> Blocks.NETHERRACK; case "End" -> Blocks.END_STONE; case "Caves" -> Blocks.DEEPSLATE; case "Core" -> Blocks.MAGMA_BLOCK; default -> Blocks.GRASS_BLOCK; };
        out.put("BlockState", NbtUtils.writeBlockState(block.defaultBlockState()));
        out.put("BiomePreview", BiomePreviewSample.capture(player.serverLevel(), at, registry));
        return out;
    }

    public static void refresh(ServerPlayer player, DiscoveryData data, CompoundTag record) {
        // Only planet and moon records get counts, and only when their Scan names a valid PlanetId
        // and their Id is that body's own id.
        if (!Set.of("planet", "moon").contains(record.getString("Category"))) return;
        CompoundTag scan = record.getCompound("Scan");
        if (!scan.contains("PlanetId") || !UniverseRegistry.valid(scan.getInt("PlanetId"))) return;
        UniverseRegistry.Entry body = UniverseRegistry.entry(scan.getInt("PlanetId"));
        String world = DiscoveryData.body(body.spec().id());
        if (!world.equals(record.getString("Id"))) return;
        Map<PlanetBiomes.Layer, Set<String>> biomes = PlanetBiomes.roster(player.registryAccess(),
                PlanetEnvironment.of(body.spec()));
        TreeSet<String> all = new TreeSet<>();
        CompoundTag intersections = new CompoundTag();
        for (Map.Entry<PlanetBiomes.Layer, Set<String>> layer : biomes.entrySet()) {
            TreeSet<String> ids = new TreeSet<>(); layer.getValue().forEach(biome -> ids.add(id(biome))); all.addAll(ids);
            // Keys join the enum name with Total or Found: a CAVES roster of three biomes with one
            // known on this world gives CAVESTotal 3 and CAVESFound 1.
            intersections.putInt(layer.getKey().name() + "Total", ids.size());
            intersections.putInt(layer.getKey().name() + "Found", (int) data.discovered(world, ids));
        }
        // Biome records associated with this world but absent from the roster still join the
        // overall set, so Total can exceed the sum of the layer totals.
        for (CompoundTag other : data.records()) if (other.getString("Category").equals("biome") && data.knownOn(other.getString("Id"), world)) all.add(other.getString("Id"));
        intersections.putInt("Total", all.size());
        intersections.putInt("Found", (int) data.discovered(world, all));
        // Counts go into the record's own Scan compound; nothing is marked dirty here.
        scan.put("BiomeDiscovery", intersections);
    }

    /**
     * The preview line depends on Version 1, which capture writes only when it stored at least one
     * block.
     */
    public static List<Component> traits(CompoundTag scan) {
        return List.of(Component.literal("Biome: " + scan.getString("Name")),
                Component.literal("Layer: " + scan.getString("Layer")),
                Component.literal("Registry: " + scan.getString("RegistryId")),
                Component.literal("Observed on: " + scan.getString("ObservedWorldName")),
                Component.literal("Precipitation: " + (scan.getBoolean("Precipitation") ? "yes" : "none")),
                Component.literal(String.format(Locale.ROOT, "Biome temperature: %.2f", scan.getFloat("Temperature"))),
                Component.literal(scan.getCompound("BiomePreview").getInt("Version") == 1 ? "Preview: recorded terrain, plants and water at the scan site." : "Rescan this biome to capture its terrain preview."),
                Component.literal("Aim the scanner at bare terrain and hold use to record its biome. Repeated scans count once per world."));
    }

    private BiomeSurvey() {}
}
