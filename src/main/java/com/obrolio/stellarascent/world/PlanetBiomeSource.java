/*
 * Wraps a delegate biome source and overrides its biome for regions bound to a planet face. bind
 * picks a preferred biome from the body's temperature or single-biome profile and records it under
 * a packed region key. It also records whether that region is airless. Both records live in
 * access-ordered maps capped at 256 entries, updated under the object lock, and each change
 * publishes a new immutable snapshot to a volatile field. Lookups read those snapshots without
 * locking, try one nearestRegion grid before a second one, and fall back to the delegate.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.SourceAtlas;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class PlanetBiomeSource extends BiomeSource {
    /**
     * Only the delegate is encoded, so bound overrides are not part of the serialized form.
     */
    public static final MapCodec<PlanetBiomeSource> CODEC = BiomeSource.CODEC.fieldOf("delegate")
            .xmap(PlanetBiomeSource::new, s -> s.delegate);
    private final BiomeSource delegate;
    /**
     * Keys are the biome's path without a namespace, so two biomes with the same path overwrite
     * each other.
     */
    private final Map<String, Holder<Biome>> biomes = new HashMap<>();
    private volatile Map<Long, Holder<Biome>> regions = Map.of();
    /**
     * Access order puts the least recently used key first in iteration, and the eviction loops
     * remove that key.
     */
    private final LinkedHashMap<Long, Holder<Biome>> recent = new LinkedHashMap<>(128, .75f, true);
    private volatile Set<Long> airlessRegions = Set.of();
    private final LinkedHashMap<Long, Boolean> recentAirless = new LinkedHashMap<>(128, .75f, true);

    public PlanetBiomeSource(BiomeSource delegate) {
        this.delegate = delegate;
        delegate.possibleBiomes().forEach(b -> b.unwrapKey().ifPresent(k -> biomes.put(k.location().getPath(), b)));
    }
    public synchronized void bind(int planet, int face, boolean diverse) {
        var entry = UniverseRegistry.entry(planet);
        var profile = PlanetEnvironment.of(entry.spec());
        var system = UniverseRegistry.catalog().system(entry.system());
        var body = entry.spec();
        // A moon uses its parent's orbit distance.
        double orbit = body.kind() == UniverseCatalog.Kind.MOON ? system.bodies().get(body.parent()).orbitAU() : body.orbitAU();
        double temperature = StellarClimate.temperature(profile, system.bodies().getFirst(), orbit);
        String preference = null;
        // floorMod keeps the index in 0..5 even for a negative seed.
        if (temperature < 265) preference = new String[]{"frozen_ocean", "snowy_plains", "ice_spikes", "snowy_taiga", "grove", "frozen_peaks"}[Math.floorMod(profile.seed(), 6)];
        else if (temperature > 340) preference = (profile.seed() & 1L) == 0 ? "desert" : "badlands";
        else if (profile.singleBiome()) preference = profile.biome();
        long key = key(SourceAtlas.x(planet, face, 0), SourceAtlas.z(planet, face, 0));
        recentAirless.put(key, profile.airless());
        while (recentAirless.size() > 256) recentAirless.remove(recentAirless.keySet().iterator().next());
        var airless = new HashSet<Long>();
        recentAirless.forEach((k, v) -> { if (v) airless.add(k); });
        airlessRegions = Set.copyOf(airless);
        // Planet 0, non-diverse binds and preferences the delegate cannot supply all leave no
        // override.
        Holder<Biome> holder = preference == null || planet == 0 || !diverse ? null : biomes.get(preference);
        if (holder == null) {
            // Clearing an override republishes the snapshot only when a key was actually removed.
            if (recent.remove(key) != null) regions = Map.copyOf(recent);
            return;
        }
        // get also refreshes the access order, and an identical holder skips rebuilding the
        // snapshot.
        if (recent.get(key) == holder) return;
        recent.put(key, holder);
        while (recent.size() > 256) recent.remove(recent.keySet().iterator().next());
        regions = Map.copyOf(recent);
    }
    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }
    public boolean airlessAt(BlockPos pos) {
        // Block coordinates are divided by 16 here, while getNoiseBiome divides quarter-block
        // noise coordinates by 4, so both end up in chunk units.
        int cx = Math.floorDiv(pos.getX(), 16), cz = Math.floorDiv(pos.getZ(), 16);
        var regions = airlessRegions;
        return regions.contains(key(SourceAtlas.nearestRegion(cx, 48, -1572864), SourceAtlas.nearestRegion(cz, 48, -1800000)))
                || regions.contains(key(SourceAtlas.nearestRegion(cx, 1024, 0), SourceAtlas.nearestRegion(cz, 1024, 0)));
    }
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return delegate.possibleBiomes().stream(); }
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // The fine region grid takes precedence over the coarse one.
        int cx = Math.floorDiv(x, 4), cz = Math.floorDiv(z, 4);
        Map<Long, Holder<Biome>> map = regions;
        var fence = map.get(key(SourceAtlas.nearestRegion(cx, 48, -1572864), SourceAtlas.nearestRegion(cz, 48, -1800000)));
        var holder = fence != null ? fence : map.get(key(SourceAtlas.nearestRegion(cx, 1024, 0), SourceAtlas.nearestRegion(cz, 1024, 0)));
        return holder == null ? delegate.getNoiseBiome(x, y, z, sampler) : holder;
    }
    /**
     * z is masked so its sign bits do not overwrite x: x 1, z -1 packs to 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }
}
