/*
 * Concatenates several surface meshes into one vertex buffer and one colour buffer that share a
 * single origin, so every vertex keeps its world position.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.List;

import org.joml.Vector3d;

public final class SurfaceMeshBatch {
  /// Merges meshes into one, re-expressing every vertex relative to the origin of
  /// the first mesh.
  public static SurfaceLodMesh.Mesh combine(List<SurfaceLodMesh.Mesh> meshes) {
    if (meshes.isEmpty()) throw new IllegalArgumentException("Empty batch");
    Vector3d origin = new Vector3d(meshes.getFirst().origin());
    int vertices = meshes.stream().mapToInt(SurfaceLodMesh.Mesh::vertexCount).sum();
    float[] data = new float[vertices * 3];
    int[] colors = new int[vertices];
    int cursor = 0;
    for (SurfaceLodMesh.Mesh mesh : meshes) {
      // The offset is taken in double precision before each vertex is cast to float. For example,
      // a mesh at origin (32,0,0) merged after one at (0,0,0) shifts its vertex x = 1 to 33.
      Vector3d delta = new Vector3d(mesh.origin()).sub(origin);
      float[] source = mesh.vertices();
      for (int i = 0; i < mesh.vertexCount(); i++) {
        data[(cursor + i) * 3] = (float) (source[i * 3] + delta.x);
        data[(cursor + i) * 3 + 1] = (float) (source[i * 3 + 1] + delta.y);
        data[(cursor + i) * 3 + 2] = (float) (source[i * 3 + 2] + delta.z);
      }
      System.arraycopy(mesh.colors(), 0, colors, cursor, mesh.vertexCount());
      cursor += mesh.vertexCount();
    }
    return new SurfaceLodMesh.Mesh(origin, data, colors);
  }

  private SurfaceMeshBatch() {
  }
}
