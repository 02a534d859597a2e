/*
 * Lists 16-block tiles on each face of a cube of half-size 192 around the eye, skipping faces the
 * eye sits well below. Each tile is ranked by its distance, discounted by up to 30% when it lies
 * ahead along look. Lower priority sorts first.
 */
package com.obrolio.stellarascent.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Renderable surface tiles ordered by distance and view direction. */
public final class SurfaceInterest {
    public record Tile(PhysicalCube.Face face, int u, int v, double priority) {}

    public static List<Tile> nearby(Vec3 eye, Vec3 look, double reach) {
        ArrayList<Tile> result = new ArrayList<>();
        int size = 192;
        for (var face : PhysicalCube.Face.values()) {
            var orientation = FaceOrientation.values()[face.ordinal()];
            // Skips a face when the eye is more than 32 below it along that face's local up.
            if (orientation.localY(eye.x, eye.y, eye.z) < -32.0) continue;
            // u and v each run from -12 to 11, giving 24x24 tiles per face, sampled at tile
            // centres u*16+8.
            for (int u = -size / 16; u < size / 16; u++) for (int v = -size / 16; v < size / 16; v++) {
                Vec3 point = new Vec3(orientation.x((u * 16 + 8), size, (v * 16 + 8)), orientation.y((u * 16 + 8), size, (v * 16 + 8)), orientation.z((u * 16 + 8), size, (v * 16 + 8)));
                Vec3 delta = point.subtract(eye); double distance = delta.length();
                if (distance > reach) continue;
                // For a unit-length look vector, a tile 100 away straight ahead gets priority
                // 100*(1-0.3) = 70, while one behind keeps 100.
                double facing = distance < 1e-6 ? 1 : delta.dot(look) / distance;
                result.add(new Tile(face, u, v, distance * (1 - 0.3 * Math.max(0, facing))));
            }
        }
        result.sort(Comparator.comparingDouble(Tile::priority));
        return result;
    }
    private SurfaceInterest() {}
}
