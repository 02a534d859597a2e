// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) { this.settings = settings; }

    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public GenerationStep.Decoration step() { return settings.step(); }
    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() { return settings.spawnOverrides(); }

    /** The start of this structure in a chunk; the stand-in lays out no pieces, so every start is invalid. */
    public StructureStart generate(RegistryAccess registries, ChunkGenerator generator, BiomeSource biomeSource, RandomState random, StructureTemplateManager templates,
            long seed, ChunkPos pos, int references, LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) { return StructureStart.INVALID_START; }

    /**
     * Has no terrain adaptation component, unlike the game's settings record.
     */
    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides, GenerationStep.Decoration step) {}
}
