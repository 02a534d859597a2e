// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldgenRandom: only what this project calls.
package net.minecraft.world.level.levelgen;

/** A generator whose draws come from a wrapped source, with the host's seeding for features. */
public class WorldgenRandom extends LegacyRandomSource {
    private final LegacyRandomSource randomSource;

    public WorldgenRandom(LegacyRandomSource randomSource) { super(0L); this.randomSource = randomSource; }

    @Override public void setSeed(long seed) { if (randomSource != null) randomSource.setSeed(seed); }
    @Override public int next(int bits) { return randomSource.next(bits); }

    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = nextLong(), b = nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }
}
