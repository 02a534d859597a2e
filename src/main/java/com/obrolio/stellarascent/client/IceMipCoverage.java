/*
 * Rebuilds every mip level above 0 directly from level 0. Each target pixel takes the mean alpha
 * of its scale×scale source block, where scale is 2^level. Its color is the alpha-weighted
 * average, so transparent texels don't tint it.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.NativeImage;

public final class IceMipCoverage {
    public static void restore(NativeImage[] levels) {
        // With fewer than two levels there is nothing to rebuild.
        if (levels.length < 2) {
            return;
        }
        NativeImage source = levels[0];
        for (int level = 1; level < levels.length; level++) {
            NativeImage target = levels[level];
            int scale = 1 << level;
            for (int y = 0; y < target.getHeight(); y++) {
                for (int x = 0; x < target.getWidth(); x++) {
                    long alpha = 0;
                    long red = 0;
                    long green = 0;
                    long blue = 0;
                    int samples = 0;
                    // Blocks are clipped at the source edges, so samples counts only texels that
                    // exist. At level 1, a block with alphas 255, 255, 0, 0 gives alpha 510,
                    // samples 4 and output alpha 127.
                    for (int dy = 0; dy < scale && y * scale + dy < source.getHeight(); dy++) {
                        for (int dx = 0; dx < scale && x * scale + dx < source.getWidth(); dx++) {
                            int rgba = source.getPixelRGBA(x * scale + dx, y * scale + dy);
                            int sampleAlpha = rgba >>> 24;
                            alpha += sampleAlpha;
                            red += (rgba & 0xff) * (long) sampleAlpha;
                            green += ((rgba >> 8) & 0xff) * (long) sampleAlpha;
                            blue += ((rgba >> 16) & 0xff) * (long) sampleAlpha;
                            samples++;
                        }
                    }
                    // A fully transparent block leaves the target pixel unchanged.
                    if (alpha <= 0 || samples <= 0) {
                        continue;
                    }
                    target.setPixelRGBA(x, y,
                            ((int) (alpha / samples) << 24)
                                    | ((int) (blue / alpha) << 16)
                                    | ((int) (green / alpha) << 8)
                                    | (int) (red / alpha));
                }
            }
        }
    }

    private IceMipCoverage() {
    }
}
