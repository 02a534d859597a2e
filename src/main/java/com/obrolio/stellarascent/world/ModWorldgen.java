package com.obrolio.stellarascent.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the codecs of the planet world generation: the cube chunk generator and the planet
 * biome source, so dimension files can name them as "stellarascent:cube" and
 * "stellarascent:planet".
 */
public final class ModWorldgen {
    /**
     * Both registers use the same namespace, so the ids below resolve as "stellarascent:cube" and
     * "stellarascent:planet".
     */
    private static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "stellarascent");
    private static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "stellarascent");

    /**
     * The supplier returns the existing codec rather than building one. Renaming "cube" or
     * "planet" breaks every dimension file that names it.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<CubeChunkGenerator>> CUBE =
            CHUNK_GENERATORS.register("cube", () -> CubeChunkGenerator.CODEC);
    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<PlanetBiomeSource>> PLANET =
            BIOME_SOURCES.register("planet", () -> PlanetBiomeSource.CODEC);

    /** Attaches both registers to the mod bus; call once, during mod construction. */
    public static void register(IEventBus modBus) {
        CHUNK_GENERATORS.register(modBus);
        BIOME_SOURCES.register(modBus);
    }

    private ModWorldgen() {
    }
}
