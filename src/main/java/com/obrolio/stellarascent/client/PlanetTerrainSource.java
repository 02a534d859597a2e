/*
 * Produces per-column surface samples of height, color, canopy height, foliage color and a water
 * flag for a planet. Airless bodies and stars are computed straight from BarrenSurface and
 * BarrenAlbedo, with no chunk generator. Other bodies run a vanilla NoiseBasedChunkGenerator over
 * the planet's surface biomes, using the amplified or overworld noise settings. at() keeps
 * non-barren samples in a locked map used as an LRU cache capped at 131072 entries. survey()
 * builds a height and water grid from at(), while mapped() tints a caller-supplied height and
 * wetness from the biome alone and skips the cache.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.world.huge.BarrenAlbedo;
import com.obrolio.stellarascent.world.huge.BarrenSurface;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeTerrainGenerator;
import com.obrolio.stellarascent.world.huge.PlanetBiomes;
import com.obrolio.stellarascent.world.huge.PreviewNoiseCells;
import com.obrolio.stellarascent.world.huge.PreviewSurfaceColumn;
import com.obrolio.stellarascent.world.huge.PreviewWorkBudget;
import com.obrolio.stellarascent.world.huge.SurfaceColors;
import com.obrolio.stellarascent.world.huge.TerrainCanopy;
import com.obrolio.stellarascent.world.huge.TerrainSurveyGrid;
import com.obrolio.stellarascent.world.huge.WorldScale;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/** Vanilla-noise planet terrain samples with a bounded LRU sample cache. */
final class PlanetTerrainSource {
    /**
     * For non-barren bodies, height is the first-air y minus 64. Barren samples always carry 0
     * canopy, 0 foliage and no water.
     */
    record Sample(int height, int color, int canopy, int foliage, boolean water) {}
    /**
     * The registry lookup is built on first use and shared by every instance. The lock means
     * concurrent constructors build it only once.
     */
    static synchronized HolderLookup.Provider vanilla() {
        if (vanilla == null) vanilla = VanillaRegistries.createLookup();
        return vanilla;
    }
    final NoiseBasedChunkGenerator generator;
    final RandomState random;
    final UniverseCatalog.BodySpec spec;
    final int planet;
    final boolean barren;
    final double kelvin;
    private final int barrenBaseColor;
    private final double barrenHalfExtent;
    private static HolderLookup.Provider vanilla;
    /**
     * Keys pack the clamped block x and z with ChunkPos.asLong. Hits move to the end and the first
     * entry is evicted, so iteration order is least recently used first.
     */
    private final Long2ObjectLinkedOpenHashMap<Sample> samples = new Long2ObjectLinkedOpenHashMap<>(8192);
    /**
     * Column sampling bounds are min y -64 with height 384, so blocks span y -64 up to 319.
     */
    private final LevelHeightAccessor bounds = LevelHeightAccessor.create(-64, 384);
    PlanetTerrainSource(UniverseCatalog.BodySpec spec, int planet, double kelvin, RegistryAccess registry, long seed) {
        this.spec = spec;
        this.planet = planet;
        this.kelvin = kelvin;

        PlanetEnvironment environment = PlanetEnvironment.of(spec);
        // Stars count as barren too. In that case generator and random stay null, so every path
        // that uses them must test barren first, as at() and mapped() do.
        barren = environment.airless() || spec.kind() == UniverseCatalog.Kind.STAR;
        if (barren) {
            generator = null;
            random = null;

            var surface = spec.kind() == UniverseCatalog.Kind.STAR
                    ? HugeTerrainGenerator.stellarSurface(spec)
                    : HugeTerrainGenerator.surface(environment);
            // The base color is the map color of the surface block's default state. BarrenAlbedo
            // then varies it per column.
            barrenBaseColor = surface.defaultBlockState()
                    .getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
            barrenHalfExtent = HugeBody.terrain(spec, WorldScale.HUGE).halfExtent();
        } else {
            barrenBaseColor = 0;
            barrenHalfExtent = 0.0;

            HolderLookup.Provider lookup = vanilla();
            // getOrThrow throws if the chosen settings key is missing from the vanilla lookup.
            Holder.Reference<NoiseGeneratorSettings> settings = lookup.lookupOrThrow(Registries.NOISE_SETTINGS)
                    .getOrThrow(environment.shape() == PlanetEnvironment.Shape.AMPLIFIED
                            ? NoiseGeneratorSettings.AMPLIFIED : NoiseGeneratorSettings.OVERWORLD);
            generator = new NoiseBasedChunkGenerator(
                    PlanetBiomes.source(registry, environment, PlanetBiomes.Layer.SURFACE), settings);
            // The noise state uses the same settings and the given seed. Its sampler drives every
            // later biome lookup.
            random = RandomState.create(settings.value(), lookup.lookupOrThrow(Registries.NOISE), seed);
        }
    }

    /**
     * When cells is null, the column is sampled from the generator; otherwise it is read from
     * cells. Barren results are recomputed on each call and never cached.
     */
    Sample at(CubeSurface.Face face, long u, long v, PreviewNoiseCells cells) {
        if (barren) {
            return new Sample(
                    (int) BarrenSurface.firstAir(spec.terrainSeed(), face, u, v),
                    BarrenAlbedo.color(barrenBaseColor, spec.terrainSeed(), face, u, v, barrenHalfExtent),
                    0,
                    0,
                    false);
        }

        // Clamping to ±28,000,000 keeps the int cast from wrapping. For example, u = 30,000,000
        // gives x = 28,000,000, so positions past the edge share one column and one cache entry.
        int x = (int) Math.clamp(u, -28000000L, 28000000L);
        int z = (int) Math.clamp(v, -28000000L, 28000000L);
        long key = ChunkPos.asLong(x, z);
        // Only the lookup and the insert hold the lock; sampling runs unlocked. Two threads that
        // miss on the same key both compute it, and the later put wins.
        synchronized (samples) {
            Sample cached = samples.getAndMoveToLast(key);
            if (cached != null) return cached;
        }

        PreviewSurfaceColumn column = cells == null
                ? PreviewSurfaceColumn.sample(generator, random, bounds, x, z)
                : cells.surface(x, z);
        // y is the topmost non-air block, one below the first air.
        int y = column.firstAir() - 1;
        int sea = generator.getSeaLevel();
        BlockState top = column.top();
        // Biome coordinates are quarter resolution. The arithmetic shift floors, so x = 37 gives 9
        // and x = -1 gives -1.
        Holder<net.minecraft.world.level.biome.Biome> holder =
                generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler());
        net.minecraft.world.level.biome.Biome biome = holder.value();
        BlockPos pos = new BlockPos(x, y, z);
        boolean water = top.getFluidState().is(FluidTags.WATER);
        boolean cold = biome.coldEnoughToSnow(pos);
        // The name is the biome's registry path, or an empty string when the biome has no key. It
        // is used only for substring tests.
        String name = holder.unwrapKey().map(k -> k.location().getPath()).orElse("");
        int color;
        // A column below sea level or topped by water uses water coloring. Cold biomes get a fixed
        // color; others use the biome water color at albedo 0.7.
        if (y < sea || water) {
            color = cold ? 0x92b4e5
                    : SurfaceColors.albedo(biome.getWaterColor(), 0.7);
        } else if (top.is(Blocks.STONE) || top.is(Blocks.DEEPSLATE)) {
            if (cold) color = 0xcdd5d5;
            else if (holder.is(BiomeTags.IS_BADLANDS)) color = 0xa76540;
            else if (name.contains("desert") || name.contains("beach")) color = 0xc5ba83;
            else if (y >= 110 || holder.is(BiomeTags.IS_MOUNTAIN) || name.contains("stony")) color = 0x777875;
            else color = SurfaceColors.albedo(biome.getGrassColor(x, z), 0.5782);
        } else if (top.is(Blocks.GRASS_BLOCK) || top.is(Blocks.DIRT) || top.is(Blocks.PODZOL)
                || top.is(Blocks.MYCELIUM) || top.is(Blocks.MOSS_BLOCK)) {
            color = SurfaceColors.albedo(biome.getGrassColor(x, z), 0.5782);
        } else {
            // Any other top block shows its own map color.
            color = top.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        }
        // There is no canopy on water or at or below sea level.
        int canopy = water || y <= sea ? 0 : TerrainCanopy.height(spec.terrainSeed(), x, z, name);
        int foliage = name.contains("cherry") ? 0xc991a9
                : SurfaceColors.albedo(name.contains("taiga") ? 0x619961 : biome.getFoliageColor(), 0.55);
        // For example, a top block at y = 70 gives height 70 + 1 - 64 = 7.
        Sample sample = new Sample(y + 1 - 64, color, canopy, foliage, water);
        synchronized (samples) {
            samples.putAndMoveToLast(key, sample);
            // Each put adds at most one entry, so a single removal keeps the size at or under the
            // cap.
            if (samples.size() > 131072) samples.removeFirst();
        }
        return sample;
    }

    /**
     * Samples a (grid+1)×(grid+1) lattice spanning step in both axes from (u, v), inclusive at
     * both ends, stored row by row. For example, grid = 2 and step = 100 give offsets 0, 50 and
     * 100. Water is stored as 1 or 0.
     */
    TerrainSurveyGrid survey(CubeSurface.Face face, long u, long v, long step, int grid) {
        float[] heights = new float[(grid + 1) * (grid + 1)];
        float[] water = new float[heights.length];
        for (int z = 0; z <= grid; z++)
            for (int x = 0; x <= grid; x++) {
                // The double cast avoids integer division before rounding. For example, step 10
                // with grid 3 puts x = 1 at 3.33, which rounds to 3. Passing null cells makes each
                // point do full column sampling through the cache.
                Sample sample = at(face,
                        Math.round(u + (double) (step * x) / grid),
                        Math.round(v + (double) (step * z) / grid),
                        null);
                int i = z * (grid + 1) + x;
                heights[i] = sample.height();
                water[i] = sample.water() ? 1f : 0f;
            }
        return new TerrainSurveyGrid(grid, heights, water);
    }

    /** Biome-tinted sample from a given height and wetness, without sampling the block column. */
    Sample mapped(CubeSurface.Face face, long u, long v, double terrainHeight, double surfaceWater) {
        // Barren bodies ignore the given height and wetness and use the direct barren sample.
        if (barren) return at(face, u, v, null);
        PreviewWorkBudget.checkpoint();
        int x = (int) Math.clamp(u, -28000000L, 28000000L);
        int z = (int) Math.clamp(v, -28000000L, 28000000L);
        // Adding 64 turns the height back into a block y for the biome and snow checks.
        int y = (int) Math.round(terrainHeight + 64.0);
        Holder<net.minecraft.world.level.biome.Biome> holder =
                generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler());
        net.minecraft.world.level.biome.Biome biome = holder.value();
        String name = holder.unwrapKey().map(k -> k.location().getPath()).orElse("");
        // Water comes from an ocean or river biome tag, or from wetness above 0.6, since there is
        // no block column to inspect.
        boolean water = holder.is(BiomeTags.IS_OCEAN)
                || holder.is(BiomeTags.IS_RIVER)
                || surfaceWater > 0.6;
        boolean cold = biome.coldEnoughToSnow(new BlockPos(x, y, z));
        int color;
        if (water) {
            color = cold ? 0x92b4e5
                    : SurfaceColors.albedo(biome.getWaterColor(), 0.7);
        } else if (cold) {
            color = 0xcdd5d5;
        } else if (holder.is(BiomeTags.IS_BADLANDS)) {
            color = 0xa76540;
        } else if (name.contains("desert") || name.contains("beach")) {
            color = 0xc5ba83;
        } else if (holder.is(BiomeTags.IS_MOUNTAIN) || name.contains("stony")) {
            color = 0x777875;
        } else {
            color = SurfaceColors.albedo(biome.getGrassColor(x, z), 0.5782);
        }

        int canopy = water ? 0 : TerrainCanopy.height(spec.terrainSeed(), x, z, name);
        int foliage = name.contains("cherry") ? 0xc991a9
                : SurfaceColors.albedo(
                        name.contains("taiga") ? 0x619961 : biome.getFoliageColor(), 0.55);
        // Water reports height 0 and land reports at least 1, so a terrainHeight of 0.3 on land
        // gives 1.
        return new Sample(
                water ? 0 : Math.max(1, (int) Math.round(terrainHeight)),
                color,
                canopy,
                foliage,
                water);
    }
}
