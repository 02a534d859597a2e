// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only what this project calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The seeded noise router of a level: the settings' router with the level's seed in its plain noises. */
public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final long seed;

    private RandomState(NoiseGeneratorSettings settings, long seed) {
        this.router = settings.noiseRouter().mapAll(f -> f instanceof DensityFunctions.PlainNoise n ? new DensityFunctions.PlainNoise(n.scale(), n.offset(), n.amplitude(), seed) : f);
        this.seed = seed;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(), router.erosion(), router.depth(), router.ridges(), settings.spawnTarget());
    }

    /**
     * The noises argument is ignored here. Minecraft builds each router noise from those
     * parameters.
     */
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) { return new RandomState(settings, seed); }

    public NoiseRouter router() { return router; }
    public Climate.Sampler sampler() { return sampler; }
    public PositionalRandomFactory aquiferRandom() { return (x, y, z) -> new LegacyRandomSource(seed ^ ((long) x * 3129871L) ^ ((long) z * 116129781L) ^ y); }
}
