/*
 * Builds a triangle mesh from a square grid of (grid+1)² heights. Each cell becomes a flat top at
 * its own corner height, with vertical walls where it differs from its +x or +z neighbour and
 * 2-unit skirts along the x=0 and z=0 edges. Every face goes through quad as two triangles of
 * three vertices each. Each vertex adds three position floats and one shaded colour, so colors has
 * exactly a third as many entries as vertices.
 */
package com.obrolio.stellarascent.world.huge;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/** Turns a bounded elevation grid into subtle terraces rather than a perfectly smooth surface. */
public final class TerracedSurfaceMesh {
    public record Mesh(float[] vertices, int[] colors) {}
    private TerracedSurfaceMesh() {}

    public static Mesh build(int grid, int horizontalStep, float[] heights, int[] samples) {
        // Accepts grid 1–64 and step 1–4, with both arrays of length (grid+1)²; grid 2, for
        // example, needs 9 entries.
        if (grid < 1 || grid > 64 || horizontalStep < 1 || horizontalStep > 4 || heights.length != (grid + 1) * (grid + 1) || samples.length != heights.length) throw new IllegalArgumentException("Bounded fine surface grid required");
        FloatArrayList vertexArray = new FloatArrayList();
        IntArrayList colorArray = new IntArrayList();
        for (int z = 0; z < grid; z++) for (int x = 0; x < grid; x++) {
            // i is the cell's minimum corner in row-major order with rows of grid+1; i+1 and
            // i+grid+1 are its +x and +z neighbours, which always exist because x and z stay below
            // grid.
            int i = z * (grid + 1) + x;
            float h = heights[i], px = heights[i + 1], pz = heights[i + grid + 1];
            int color = samples[i];
            float x0 = x * horizontalStep, z0 = z * horizontalStep, x1 = x0 + horizontalStep, z1 = z0 + horizontalStep;
            // The top face uses only this sample's height, so neighbouring cells step rather than
            // slope.
            quad(vertexArray, colorArray, color, 1.0F,
                    x0, h, z0, x0, h, z1, x1, h, z1, x1, h, z0);
            if (h != px) {
                // The wall takes the colour of the higher side; the two branches list the corners
                // in different orders, which fixes the triangle winding for each case.
                int neighbor = h > px ? color : samples[i + 1];
                if (h > px) {
                    quad(vertexArray, colorArray, neighbor, 0.60F, x1, h,  z0, x1, h,  z1, x1, px, z1, x1, px, z0);
                } else {
                    quad(vertexArray, colorArray, neighbor, 0.60F, x1, px, z0, x1, h,  z0, x1, h,  z1, x1, px, z1);
                }
            }
            // Same rule as the +x wall, along the +z edge and with the lighter 0.80 shade.
            if (h != pz) {
                int neighbor = h > pz ? color : samples[i + grid + 1];
                if (h > pz) {
                    quad(vertexArray, colorArray, neighbor, 0.80F, x0, h,  z1, x0, pz, z1, x1, pz, z1, x1, h,  z1);
                } else {
                    quad(vertexArray, colorArray, neighbor, 0.80F, x0, pz, z1, x1, pz, z1, x1, h,  z1, x0, h,  z1);
                }
            }
            // Short skirt walls along the grid's west and north edges.
            if (x == 0) quad(vertexArray, colorArray, color, 0.60F, x0, h, z0, x0, h - 2, z0, x0, h - 2, z1, x0, h, z1);
            if (z == 0) quad(vertexArray, colorArray, color, 0.80F, x0, h, z0, x1, h, z0, x1, h - 2, z0, x0, h - 2, z0);
        }
        return new Mesh(vertexArray.toFloatArray(), colorArray.toIntArray());
    }

    /**
     * Shades the colour once through SurfaceColors.albedo, then splits corners a-b-c-d into
     * triangles a,b,c and a,c,d.
     */
    private static void quad(FloatArrayList vertices, IntArrayList colors, int color, float shade, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        int out = SurfaceColors.albedo(color, shade);
        vertex(vertices, colors, out, ax, ay, az); vertex(vertices, colors, out, bx, by, bz); vertex(vertices, colors, out, cx, cy, cz);
        vertex(vertices, colors, out, ax, ay, az); vertex(vertices, colors, out, cx, cy, cz); vertex(vertices, colors, out, dx, dy, dz);
    }

    private static void vertex(FloatArrayList vertices, IntArrayList colors, int color, float x, float y, float z) {
        vertices.add(x); vertices.add(y); vertices.add(z); colors.add(color);
    }
}
