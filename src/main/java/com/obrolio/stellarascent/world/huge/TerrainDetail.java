/*
 * Provides pure blending math for terrain detail. weight gives a smoothstep fade by distance.
 * height and color bilinearly upsample a coarse grid taken at every second fine index, for heights
 * and for packed RGB. blendColor mixes two packed colours channel by channel.
 */
package com.obrolio.stellarascent.world.huge;

/** Pure fixed-shape blending math for terrain detail. */
public final class TerrainDetail {
    public static final int GRID = 16;
    private TerrainDetail() {}

    /**
     * Returns 1 at or below near and 0 at or beyond far, easing between them; halfway gives 0.5.
     */
    public static double weight(double distance, double near, double far) {
        double t = Math.clamp((distance - near) / (far - near), 0D, 1D);
        return 1D - t * t * (3D - 2D * t);
    }

    /**
     * coarse is a row-major grid with rows of step+1. Indices snap down to even values and sx and
     * sz are 0 or 0.5, while maxX and maxZ clamp at step. For example, x=3 averages columns 2 and
     * 4.
     */
    public static float height(float[] coarse, int step, int x, int z) {
        int baseX = x / 2 * 2, baseZ = z / 2 * 2, maxX = Math.min(step, baseX + 2), maxZ = Math.min(step, baseZ + 2), row = step + 1;
        double sx = (x - baseX) * 0.5D, sz = (z - baseZ) * 0.5D;
        return (float)((coarse[baseZ*row+baseX] * (1D-sx) + coarse[baseZ*row+maxX] * sx) * (1D-sz)
                + (coarse[maxZ*row+baseX] * (1D-sx) + coarse[maxZ*row+maxX] * sx) * sz);
    }

    /**
     * Interpolates the three 8-bit channels the same way as height, with rounding. Bits above 24
     * are never written, so the top byte of the result is 0.
     */
    public static int color(int[] coarse, int step, int x, int z) {
        int baseX = x / 2 * 2, baseZ = z / 2 * 2, maxX = Math.min(step, baseX + 2), maxZ = Math.min(step, baseZ + 2), row = step + 1;
        double sx = (x - baseX) * 0.5D, sz = (z - baseZ) * 0.5D;
        int out = 0;
        for (int shift : new int[]{16, 8, 0}) {
            double a = ((coarse[baseZ*row+baseX]>>shift)&255) * (1D-sx) + ((coarse[baseZ*row+maxX]>>shift)&255) * sx;
            double b = ((coarse[maxZ*row+baseX]>>shift)&255) * (1D-sx) + ((coarse[maxZ*row+maxX]>>shift)&255) * sx;
            out |= (int)Math.round(a * (1D-sz) + b * sz) << shift;
        }
        return out;
    }

    /**
     * Detail 0 returns the coarse channels and 1 the fine ones; values in between mix each channel
     * linearly and round it.
     */
    public static int blendColor(int coarse, int fine, double detail) {
        int out = 0;
        for (int shift : new int[]{16, 8, 0}) out |= (int)Math.round(((coarse>>shift)&255) * (1D - detail) + ((fine>>shift)&255) * detail) << shift;
        return out;
    }
}
