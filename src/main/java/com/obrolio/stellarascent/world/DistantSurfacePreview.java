/*
 * Holds a square grid of heights and packed RGB colours, width texels on a side, indexed z * width
 * + x and seeded with uniform values. sample writes probe values and marks those texels known.
 * interpolate fills the remaining texels, and the height and color accessors then read the result.
 * Coordinates must lie in 0 to width − 1.
 */
package com.obrolio.stellarascent.world;

import java.util.Arrays;

/** Low-resolution height and colour grid for previewing a distant surface. */
public final class DistantSurfacePreview {
    private final int width;
    private final double[] height;
    private final int[] color;
    private final boolean[] known;

    public DistantSurfacePreview(int width, double initialHeight, int initialColour) {
        this.width = width;
        height = new double[width * width];
        color = new int[height.length];
        known = new boolean[height.length];
        Arrays.fill(height, initialHeight);
        Arrays.fill(color, initialColour);
    }

    public void sample(int x, int z, double altitude, int rgb) {
        int i = z * width + x;
        height[i] = altitude;
        color[i] = rgb;
        known[i] = true;
    }

    /** Flood known sparse probes through unknown texels, then soften that coverage. */
    public void interpolate() {
        int[] queue = new int[height.length];
        // A breadth-first flood runs from all known texels at once, so each unknown texel copies
        // the probe that reaches it first by grid steps. Marking a texel seen before enqueueing it
        // keeps the queue to one slot per texel. With no probes, nothing changes.
        boolean[] seen = known.clone();
        int head = 0, tail = 0;
        for (int i = 0; i < known.length; i++) if (known[i]) queue[tail++] = i;
        while (head < tail) {
            int i = queue[head++], x = i % width, z = i / width;
            for (int d = 0; d < 4; d++) {
                int nx = x + (d == 0 ? -1 : d == 1 ? 1 : 0);
                int nz = z + (d == 2 ? -1 : d == 3 ? 1 : 0);
                if (nx < 0 || nx >= width || nz < 0 || nz >= width) continue;
                int n = nz * width + nx;
                if (seen[n]) continue;
                seen[n] = true;
                height[n] = height[i];
                color[n] = color[i];
                queue[tail++] = n;
            }
        }
        // Four box-blur passes run over unknown texels only, reading from snapshots so each pass
        // uses the previous pass's values. Known probes stay fixed. Edge texels average fewer
        // neighbours, and the texel itself keeps count at least 1.
        for (int pass = 0; pass < 4; pass++) {
            double[] heights = height.clone();
            int[] colours = color.clone();
            for (int z = 0; z < width; z++) for (int x = 0; x < width; x++) {
                int i = z * width + x;
                if (known[i]) continue;
                double h = 0;
                int r = 0, g = 0, b = 0, count = 0;
                for (int oz = -1; oz <= 1; oz++) for (int ox = -1; ox <= 1; ox++) {
                    int cx = x + ox, cz = z + oz;
                    if (cx < 0 || cx >= width || cz < 0 || cz >= width) continue;
                    int n = cz * width + cx, c = colours[n];
                    h += heights[n];
                    r += (c >> 16) & 255;
                    g += (c >> 8) & 255;
                    b += c & 255;
                    count++;
                }
                height[i] = h / count;
                // Channels are averaged separately with integer division: for example, 0xFF0000
                // and 0x0000FF over two texels give 0x7F007F. Bits above the low 24 are not kept.
                color[i] = ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    public double height(int x, int z) { return height[z * width + x]; }
    public int color(int x, int z) { return color[z * width + x]; }
}
