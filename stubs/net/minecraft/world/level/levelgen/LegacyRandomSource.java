// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.LegacyRandomSource: only what this project calls.
package net.minecraft.world.level.levelgen;

/** The 48-bit linear congruential generator of java.util.Random. */
public class LegacyRandomSource {
    private long seed;

    public LegacyRandomSource(long seed) { setSeed(seed); }

    public void setSeed(long seed) { this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1); }
    public int next(int bits) { seed = seed * 0x5DEECE66DL + 0xBL & ((1L << 48) - 1); return (int) (seed >> 48 - bits); }
    public int nextInt() { return next(32); }
    /**
     * There is no bound check, so 0 returns 0 here, where Minecraft's throws
     * IllegalArgumentException.
     */
    public int nextInt(int bound) {
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits, val;
        do { bits = next(31); val = bits % bound; } while (bits - val + (bound - 1) < 0);
        return val;
    }
    public long nextLong() { return ((long) next(32) << 32) + next(32); }
    public double nextDouble() { return (((long) next(26) << 27) + next(27)) * 0x1.0p-53; }
}
