package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.StellarClimate;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModEntities;
import com.obrolio.stellarascent.world.ecology.SpeciesRange;
import com.obrolio.stellarascent.world.ecology.WorldBiomes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Native aliens of a planet's interior layers. The Nether and the End draw from the interior
 * ecology roster (the End's XOR-ed by a constant, as the life survey lists them), keep only land
 * species and only those whose range holds the biome at the site; they are adapted to the deep
 * (as herd kin born there are) and the Nether's are marked as such in their ecology record.
 */
final class InnerFauna {
    /** Turns the interior ecology seed into the End's roster seed. */
    private static final long END_ROSTER = 4994004105334967873L;

    /** A fresh, not yet added alien for the site, or null when the layer holds none there. */
    static ProceduralAlienEntity alien(ServerLevel level, HugeWorldRuntime.Habitat h, BlockPos source, int roll) {
        // Stars and the home world have no alien fauna in any layer.
        if (h.planet() == 0 || HugeEcology.star(h.planet()) || !h.loaded(source)) return null;
        // Only planets whose environment allows animals get as far as the roster.
        UniverseRegistry.Entry entry = UniverseRegistry.entry(h.planet());
        PlanetEnvironment.Fauna fauna = PlanetEnvironment.of(entry.spec()).fauna();
        if (fauna == PlanetEnvironment.Fauna.NO_ANIMALS || fauna == PlanetEnvironment.Fauna.LIFELESS) return null;
        PlanetBiomes.Layer layer = h.end() ? PlanetBiomes.Layer.END : PlanetBiomes.Layer.NETHER;
        // The Nether uses the interior ecology seed unchanged (XOR with 0). Only the End's roster
        // is shifted.
        long seed = InteriorLayers.ecologySeed(entry.spec().terrainSeed()) ^ (h.end() ? END_ROSTER : 0L);
        List<SpeciesRange.Biome> palette = WorldBiomes.palette(level.registryAccess(), h.planet(), layer);
        // The biome is read at the site's plot position, not at the source position.
        String biome = WorldBiomes.id(level.getBiome(h.plot(source)));
        FaunaRoster.Regional chosen = FaunaRoster.choose(seed, false, roll, palette, biome);
        if (chosen == null) return null;
        ProceduralAlienEntity alien = ModEntities.PROCEDURAL_ALIEN.get().create(level);
        // Entity creation can return null; then no alien is placed.
        if (alien == null) return null;
        // The range goes in first, so the traits that the genome configures see a Nether origin.
        CompoundTag ecology = WorldBiomes.record(chosen.range(), entry.spec().name());
        // Only Nether aliens carry the InnerNether mark; End aliens get the record without it.
        if (!h.end()) ecology.putBoolean("InnerNether", true);
        alien.getPersistentData().put("Ecology", ecology);
        alien.generateGenome(chosen.species().genome());
        alien.innerAdaptation();
        // Gravity adaptation comes last, after the inner adaptation.
        alien.adaptEnvironment(StellarClimate.gravity(entry.spec()));
        return alien;
    }

    private InnerFauna() {}
}
