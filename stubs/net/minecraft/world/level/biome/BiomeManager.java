// Plain stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Picks the biome of a block from the quart-resolution biome grid of its source. */
public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) { this.noiseBiomeSource = noiseBiomeSource; this.biomeZoomSeed = biomeZoomSeed; }

    public static long obfuscateSeed(long seed) { return seed * 6364136223846793005L + 1442695040888963407L; }
    public BiomeManager withDifferentSource(NoiseBiomeSource source) { return new BiomeManager(source, biomeZoomSeed); }
    public Holder<Biome> getBiome(BlockPos pos) { return noiseBiomeSource.getNoiseBiome((pos.getX() - 2) >> 2, (pos.getY() - 2) >> 2, (pos.getZ() - 2) >> 2); }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
