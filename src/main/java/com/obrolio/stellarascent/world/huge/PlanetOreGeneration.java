/*
 * Limits ore features on non-home planet levels to that planet's ore palette, and adds extra ore
 * deposits in deep terrain pages. bind builds a Selection per level from two sets and a prepared,
 * filtered copy of every registered OreConfiguration. filter, called with a feature's config,
 * swaps in the prepared copy or filters on the spot. Target blocks outside the optional set are
 * kept. Optional ones are kept only if selected. A tag reload clears the cached candidate list
 * used by later bind calls.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AsteroidOrePalette;
import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = "stellarascent")
public final class PlanetOreGeneration {
    /**
     * optional is every palette-eligible ore block, selected is this planet's subset, and
     * configurations maps each registry config instance to its filtered form.
     */
    private record Selection(Set<Block> optional, Set<Block> selected, Map<OreConfiguration, OreConfiguration> configurations) {
    }

    /**
     * Weak keys let an entry drop once its level is unreferenced; the synchronized wrapper
     * serializes the individual put and get calls.
     */
    private static final Map<ServerLevel, Selection> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    static void bind(ServerLevel source, long seed, boolean home) {
        // Home levels get no entry, so filter returns their configs unchanged.
        if (home) return;
        Set<Block> optional = Set.copyOf(AsteroidOrePalette.resolve(AsteroidOrePalette.candidates(source.registryAccess())));
        Set<Block> selected = Set.copyOf(AsteroidOrePalette.resolve(PlanetResourcePalette.get(source, seed)));
        // Keyed by identity, so a lookup hits only for the exact config instances found in the
        // registry.
        IdentityHashMap<OreConfiguration, OreConfiguration> configurations = new IdentityHashMap<>();
        source.registryAccess().registry(Registries.CONFIGURED_FEATURE).ifPresent(features -> {
            for (var feature : features) {
                // Nested features are walked too, so ore configs inside composite features are
                // also prepared.
                feature.getFeatures().forEach(nested -> {
                    if (nested.config() instanceof OreConfiguration ore) configurations.put(ore, filter(ore, optional, selected));
                });
            }
        });
        SOURCES.put(source, new Selection(optional, selected, Map.copyOf(configurations)));
    }

    public static FeatureConfiguration filter(FeatureConfiguration config, WorldGenLevel world) {
        if (config instanceof OreConfiguration ore) {
            Selection selection = SOURCES.get(world.getLevel());
            if (selection == null) return config;
            OreConfiguration prepared = selection.configurations.get(ore);
            // A config not seen at bind time is filtered on each call instead of being cached.
            return prepared != null ? prepared : filter(ore, selection.optional, selection.selected);
        }
        return config;
    }

    static OreConfiguration filter(OreConfiguration ore, Set<Block> optional, Set<Block> selected) {
        // Subclasses are returned as-is, since rebuilding them as a plain OreConfiguration would
        // drop their type.
        if (ore.getClass() != OreConfiguration.class) return ore;
        List<OreConfiguration.TargetBlockState> targets = ore.targetStates.stream()
                .filter(target -> !optional.contains(target.state.getBlock()) || selected.contains(target.state.getBlock()))
                .toList();
        // When nothing is removed, the same instance comes back, so unfiltered configs keep their
        // identity.
        return targets.size() == ore.targetStates.size()
                ? ore
                : new OreConfiguration(targets, ore.size, ore.discardChanceOnAirExposure);
    }

    @SubscribeEvent
    public static void tags(TagsUpdatedEvent event) {
        // Selections already built keep their sets; only later bind calls re-resolve candidates
        // from the new tags.
        AsteroidOrePalette.clearCandidates();
    }

    // On deep pages, fills stone in pseudo-randomly chosen 4x4x4 cells with one of the given ores.
    static byte[] deposits(PageKey key, byte[] bytes, long seed, List<Block> ores, NativePagePalettes palettes) throws IOException {
        // Only pages with height -8 to -2 inclusive are touched, and an empty ore list leaves the
        // page as it is.
        if (ores.isEmpty() || key.height() >= -1 || key.height() < -8) return bytes;
        long hits = 0L;
        // The 16³ section splits into 64 cells of 4³, one bit each at y*16+z*4+x; a cell hits when
        // the low byte of its hash is 1, about 1 in 256.
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    int index = y * 16 + z * 4 + x;
                    if ((vein(seed, key, x, y, z) & 255) == 1) hits |= 1L << index;
                }
            }
        }
        if (hits == 0L) return bytes;
        CompoundTag page = NativeTerrainPage.decode(bytes);
        LevelChunkSection section = palettes.decode(page);
        boolean changed = false;
        while (hits != 0L) {
            int index = Long.numberOfTrailingZeros(hits);
            // Clears the lowest set bit, so each hit cell is handled once in rising index order.
            hits &= hits - 1L;
            // Example: index 37 (0b100101) gives x0 = 4, z0 = 4, y0 = 8.
            int x0 = (index & 3) * 4;
            int z0 = ((index >> 2) & 3) * 4;
            int y0 = (index >> 4) * 4;
            // The ore comes from the bits above the low byte of the same hash, so a cell always
            // gets the same ore; x0/4 and its peers give back the cell coordinates.
            BlockState ore = ores.get(Math.floorMod(vein(seed, key, x0 / 4, y0 / 4, z0 / 4) >>> 8, ores.size())).defaultBlockState();
            for (int y = y0; y < y0 + 4; y++) {
                for (int z = z0; z < z0 + 4; z++) {
                    for (int x = x0; x < x0 + 4; x++) {
                        // Only blocks tagged as base overworld stone are replaced, so air, water
                        // and other blocks inside the cell stay.
                        if (!section.getBlockState(x, y, z).is(BlockTags.BASE_STONE_OVERWORLD)) continue;
                        section.setBlockState(x, y, z, ore);
                        changed = true;
                    }
                }
            }
        }
        // The page is encoded again only when some block changed; otherwise the original bytes are
        // returned.
        return changed ? NativeTerrainPage.encode(palettes.encode(section, page)) : bytes;
    }

    private static long vein(long seed, PageKey key, int x, int y, int z) {
        // Mixes the seed, cube face and global cell coordinates (page coordinate × 4 + cell), each
        // axis times its own multiplier, so neighbouring pages and cells hash apart.
        return ProceduralUniverse.mix(seed ^ key.face().ordinal() * 1374496517L
                ^ (key.u() * 4L + x) * 73428767L
                ^ (key.v() * 4L + z) * 91227153L
                ^ (key.height() * 4L + y) * 19349663L);
    }

    private PlanetOreGeneration() {
    }
}
