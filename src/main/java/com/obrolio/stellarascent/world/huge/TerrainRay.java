/*
 * Returns the nearest ray hit on a mesh's quads, or positive infinity if there is none.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Intersectiond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Ray test against a mesh's triangles, done in the mesh's local frame. */
public final class TerrainRay {
    public static double hit(SurfaceLodMesh.Mesh mesh, Vector3dc origin, Vector3dc direction) {
        Vector3d local = new Vector3d(origin).sub(mesh.origin());
        float[] vertices = mesh.vertices();
        double best = Double.POSITIVE_INFINITY;
        // Each step of twelve floats is one quad of four vertices, split as triangles (0,1,2) and
        // (0,2,3).
        for (int i = 0; i < vertices.length; i += 12) {
            for (int j = 1; j <= 2; j++) {
                int ia = i, ib = i + j * 3, ic = i + (j + 1) * 3;
                double distance = Intersectiond.intersectRayTriangle(local.x, local.y, local.z,
                        direction.x(), direction.y(), direction.z(), vertices[ia], vertices[ia + 1], vertices[ia + 2],
                        vertices[ib], vertices[ib + 1], vertices[ib + 2], vertices[ic], vertices[ic + 1],
                        vertices[ic + 2], 1.0e-8);
                // Misses, reported by JOML as -1, and hits within 0.05 are ignored; distance is
                // the ray parameter, so it is in units of the direction's length.
                if (distance > 0.05 && distance < best) best = distance;
            }
        }
        return best;
    }

    private TerrainRay() {
    }
}
