/*
 * Computes a bounding sphere for a packed vertex array from the axis-aligned box of each vertex's
 * first three native-order floats. The centre is the box centre, and the radius is the
 * half-diagonal plus a margin.
 */
package com.obrolio.stellarascent.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

record HorizonMeshBounds(double x, double y, double z, double radius) {
    static HorizonMeshBounds of(byte[] vertices, int count, int stride) {
        // Too few vertices, a stride shorter than three floats, or too short an array gives an
        // infinite-radius sphere at the origin instead of an exception. The product is taken in
        // long so it can't overflow.
        if (count < 1 || stride < 12 || (long) count * stride > vertices.length) {
            return new HorizonMeshBounds(0.0, 0.0, 0.0, Double.POSITIVE_INFINITY);
        }
        ByteBuffer data = ByteBuffer.wrap(vertices).order(ByteOrder.nativeOrder());
        double minX = Double.POSITIVE_INFINITY;
        double minY = minX;
        double minZ = minX;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = maxX;
        double maxZ = maxX;
        for (int i = 0; i < count; i++) {
            int at = i * stride;
            double x = data.getFloat(at);
            double y = data.getFloat(at + 4);
            double z = data.getFloat(at + 8);
            // A single NaN or infinite coordinate gives the same infinite-radius result.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                return new HorizonMeshBounds(0.0, 0.0, 0.0, Double.POSITIVE_INFINITY);
            }
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        double x = minX + (maxX - minX) * 0.5;
        double y = minY + (maxY - minY) * 0.5;
        double z = minZ + (maxZ - minZ) * 0.5;
        double dx = (maxX - minX) * 0.5;
        double dy = (maxY - minY) * 0.5;
        double dz = (maxZ - minZ) * 0.5;
        // The margin is at least 2 and grows with distance from the origin; a centre 5,000,000
        // away gives a margin of 5.
        double error = Math.max(2.0, Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) * 1.0e-6);
        return new HorizonMeshBounds(x, y, z, Math.sqrt(dx * dx + dy * dy + dz * dz) + error);
    }
}
