// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseGeneratorSettings: only what this project calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
        SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget, int seaLevel, boolean disableMobGeneration,
        boolean aquifersEnabled, boolean oreVeinsEnabled, boolean useLegacyRandomSource) {
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> AMPLIFIED = key("amplified");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private static ResourceKey<NoiseGeneratorSettings> key(String name) { return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name)); }

    public boolean isAquifersEnabled() { return aquifersEnabled; }

    /** Settings with no terrain: every router entry is zero, stone and water by default. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.constant(0.0);
        // Unlike Minecraft's dummy(), which uses the overworld noise settings and an all-air
        // surface rule, this one has a zero minY and height and a null surface rule.
        return new NoiseGeneratorSettings(new NoiseSettings(0, 0, 1, 2), Blocks.STONE.defaultBlockState(), Blocks.AIR.defaultBlockState(),
            new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero), null, List.of(), 63, true, false, false, false);
    }
}
