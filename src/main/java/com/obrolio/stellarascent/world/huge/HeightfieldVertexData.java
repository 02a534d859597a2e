/*
 * Derives per-vertex mesh data for a square lattice of (grid + 1) squared height samples: morph
 * heights from TerrainDetail.height and, for each vertex, its own color and a TerrainDetail color,
 * both darkened by a slope-based shade. Slopes come from differences of neighbouring heights
 * divided by world distance. Barren terrain and other terrain use different shading formulas, both
 * returning 1 on flat ground.
 */
package com.obrolio.stellarascent.world.huge;

/** Per-vertex mesh fields for a heightfield tile. */
public record HeightfieldVertexData(float[] morphHeights, int[] colors, int[] coarseColors) {
    public static HeightfieldVertexData build(int grid, int step, float[] heights, int[] colors,
            boolean barren) {
        // grid = 4 gives stride 5 and 25 samples; both input arrays must have exactly that length.
        int stride = grid + 1, count = stride * stride;
        if (grid < 1 || step < 1 || heights.length != count || colors.length != count)
            throw new IllegalArgumentException("Heightfield lattice");
        float[] morph = new float[count];
        int[] fine = new int[count], coarse = new int[count];
        for (int z = 0; z <= grid; z++) for (int x = 0; x <= grid; x++) {
            int i = z * stride + x;
            // Central differences, falling back to one-sided at edges; at x = 0 the neighbours are
            // 0 and 1 and the span is one step.
            int x0 = Math.max(0, x - 1), x1 = Math.min(grid, x + 1);
            int z0 = Math.max(0, z - 1), z1 = Math.min(grid, z + 1);
            float sx = (heights[z * stride + x1] - heights[z * stride + x0]) / ((x1 - x0) * step);
            float sz = (heights[z1 * stride + x] - heights[z0 * stride + x]) / ((z1 - z0) * step);
            // Barren shade falls from 1 toward 0.6–0.8 as slopes steepen. The other formula is a
            // directional light term with a floor of 0.68 and a cap of 1.
            float shade = barren ? (1f + 0.6f * Math.abs(sx) + 0.8f * Math.abs(sz))
                    / (1f + Math.abs(sx) + Math.abs(sz))
                    : (float) Math.min(1.0, 0.68 + 0.32 * Math.max(0.0, (1.0 - 0.35 * sx - 0.25 * sz)
                    / Math.sqrt(1f + sx * sx + sz * sz)));
            fine[i] = shade(colors[i], shade);
            coarse[i] = shade(TerrainDetail.color(colors, grid, x, z), shade);
            morph[i] = TerrainDetail.height(heights, grid, x, z);
        }
        return new HeightfieldVertexData(morph, fine, coarse);
    }

    private static int shade(int rgb, float shade) {
        // Scales each 8-bit channel and drops any alpha byte; shade 0.5 turns 0xFF8040 into
        // 0x7F4020.
        return ((int) ((rgb >> 16 & 255) * shade) << 16) | ((int) ((rgb >> 8 & 255) * shade) << 8) | (int) ((rgb & 255) * shade);
    }
}
