// Plain stand-in for Minecraft's net.minecraft.util.FastColor: only what this project calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}

        /** Channel by channel product of two ARGB colours. */
        public static int multiply(int a, int b) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) out |= ((a >>> shift & 255) * (b >>> shift & 255) / 255) << shift;
            return out;
        }
    }
}
