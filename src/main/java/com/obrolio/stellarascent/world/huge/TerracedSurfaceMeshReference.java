/*
 * Builds the same mesh as TerracedSurfaceMesh from the same inputs, with the same vertex order and
 * colours, writing each face as an array of four corners. The faces come in the same sequence:
 * top, +x wall, +z wall, then the x=0 and z=0 skirts. Because the outputs match, it can be
 * compared directly with the unrolled builder.
 */
package com.obrolio.stellarascent.world.huge;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/** Small readable reference producing the same mesh as TerracedSurfaceMesh. */
public final class TerracedSurfaceMeshReference {
    public static TerracedSurfaceMesh.Mesh build(int grid, int horizontalStep, float[] heights, int[] samples) {
        // Uses the same bounds and length checks as TerracedSurfaceMesh, so both builders reject
        // the same inputs.
        if (grid < 1 || grid > 64 || horizontalStep < 1 || horizontalStep > 4 || heights.length != (grid + 1) * (grid + 1) || samples.length != heights.length) throw new IllegalArgumentException("Bounded fine surface grid required");
        FloatArrayList vertexArray = new FloatArrayList(); IntArrayList colorArray = new IntArrayList();
        for (int z = 0; z < grid; z++) for (int x = 0; x < grid; x++) {
            // Indexing matches the other builder: row-major with rows of grid+1, where i+1 is +x
            // and i+grid+1 is +z.
            int i = z * (grid + 1) + x; float h = heights[i], px = heights[i+1], pz = heights[i+grid+1]; int c = samples[i];
            float x0 = x*horizontalStep, z0 = z*horizontalStep, x1 = x0+horizontalStep, z1 = z0+horizontalStep;
            quad(vertexArray, colorArray, c, 1F, new float[][]{{x0,h,z0},{x0,h,z1},{x1,h,z1},{x1,h,z0}});
            if (h != px) { int n = h > px ? c : samples[i+1]; quad(vertexArray, colorArray, n, .60F, h > px ? new float[][]{{x1,h,z0},{x1,h,z1},{x1,px,z1},{x1,px,z0}} : new float[][]{{x1,px,z0},{x1,h,z0},{x1,h,z1},{x1,px,z1}}); }
            if (h != pz) { int n = h > pz ? c : samples[i+grid+1]; quad(vertexArray, colorArray, n, .80F, h > pz ? new float[][]{{x0,h,z1},{x0,pz,z1},{x1,pz,z1},{x1,h,z1}} : new float[][]{{x0,pz,z1},{x1,pz,z1},{x1,h,z1},{x0,h,z1}}); }
            if (x == 0) quad(vertexArray, colorArray, c, .60F, new float[][]{{x0,h,z0},{x0,h-2F,z0},{x0,h-2F,z1},{x0,h,z1}});
            if (z == 0) quad(vertexArray, colorArray, c, .80F, new float[][]{{x0,h,z0},{x1,h,z0},{x1,h-2F,z0},{x0,h-2F,z0}});
        }
        return new TerracedSurfaceMesh.Mesh(vertexArray.toFloatArray(), colorArray.toIntArray());
    }
    /**
     * The index sequence 0,1,2,0,2,3 makes two triangles that share the 0–2 diagonal, matching the
     * corner order of TerracedSurfaceMesh.quad.
     */
    private static void quad(FloatArrayList vertexArray, IntArrayList colorArray, int color, float shade, float[][] p) {
        int out = SurfaceColors.albedo(color, shade);
        for (int i : new int[]{0,1,2,0,2,3}) { vertexArray.add(p[i][0]); vertexArray.add(p[i][1]); vertexArray.add(p[i][2]); colorArray.add(out); }
    }

    private TerracedSurfaceMeshReference() {}
}
