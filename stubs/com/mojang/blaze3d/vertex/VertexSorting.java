// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: only what this project calls.
package com.mojang.blaze3d.vertex;

import java.util.Comparator;
import java.util.stream.IntStream;
import org.joml.Vector3f;

public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = byDistance(0, 0, 0);
    VertexSorting ORTHOGRAPHIC_Z = centroids -> order(centroids, v -> -v.z());

    int[] sort(Vector3f[] centroids);

    static VertexSorting byDistance(float x, float y, float z) { return centroids -> order(centroids, v -> v.distanceSquared(x, y, z)); }

    private static int[] order(Vector3f[] centroids, java.util.function.ToDoubleFunction<Vector3f> key) {
        // Far first, so translucent quads draw back to front.
        return IntStream.range(0, centroids.length).boxed()
                .sorted(Comparator.<Integer>comparingDouble(i -> key.applyAsDouble(centroids[i])).reversed())
                .mapToInt(Integer::intValue).toArray();
    }
}
