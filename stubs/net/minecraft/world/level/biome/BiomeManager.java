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
    /**
     * Takes the lower corner, ignoring the seed; Minecraft picks the nearest of eight by jittered
     * distance.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return noiseBiomeSource.getNoiseBiome((pos.getX() - 2) >> 2, (pos.getY() - 2) >> 2, (pos.getZ() - 2) >> 2); }

    /**
     * The squared distance from a point inside a quart cell to the cell corner (x, y, z), each
     * corner moved by a jitter of up to 0.45 drawn from the seed and the corner.
     */
    private static double getFiddledDistance(long seed, int x, int y, int z, double xFraction, double yFraction, double zFraction) {
        long mix = seed;
        for (int i = 0; i < 2; i++) { mix = obfuscateSeed(mix) + x; mix = obfuscateSeed(mix) + y; mix = obfuscateSeed(mix) + z; }
        double jx = jitter(mix); mix = obfuscateSeed(mix) + seed;
        double jy = jitter(mix); mix = obfuscateSeed(mix) + seed;
        double jz = jitter(mix);
        double dx = xFraction + jx, dy = yFraction + jy, dz = zFraction + jz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static double jitter(long mix) { return ((double) Math.floorMod(mix >> 24, 1024) / 1024.0 - 0.5) * 0.9; }

    @FunctionalInterface
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
