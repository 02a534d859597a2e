/*
 * Adjusts meshes built by SurfaceLodMesh so that refined tiles meet coarser neighbours without
 * visible steps. Each raw mesh is first read back into a height and colour grid. For each tile the
 * refined predicate accepts, vertices within three grid intervals of an edge shared with a
 * qualifying neighbour on the same face are pulled toward that neighbour's height and colour at
 * the nearest edge point. A neighbour qualifies if it is unrefined or has a coarser grid spacing.
 * All lookups read the unmodified raw grids, so the order in which tiles are processed does not
 * change the result.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.joml.Vector3d;

/**
 * Hides seams between refined tiles and coarser neighbours by blending the refined tile's heights
 * and colours toward the neighbour's values near each shared edge.
 */
public final class SurfaceLodTransition {
    private record Patch(SurfaceLodPlan.Tile tile, SurfaceLodMesh.Mesh mesh, int grid,
                         float[] heights, int[] colors) {
    }

    private static Patch patch(CubeSurface surface, SurfaceLodPlan.Tile tile, SurfaceLodMesh.Mesh mesh) {
        // SurfaceLodMesh emits 4 * (grid² + 4·grid) vertices, so count / 4 + 4 = (grid + 2)²; e.g.
        // 384 vertices give 96 + 4 = 100, sqrt 10, minus 2 is grid 8.
        int grid = (int) Math.round(Math.sqrt(4.0 + mesh.vertexCount() / 4.0) - 2.0);
        int stride = grid + 1;
        float[] h = new float[stride * stride];
        int[] colors = new int[h.length];
        for (int x = 0; x < grid; x++) for (int z = 0; z < grid; z++) {
            // Quad vertex order is 00, 01, 11, 10.
            for (int q = 0; q < 4; q++) {
                int xx = x + (q >= 2 ? 1 : 0), zz = z + (q == 1 || q == 2 ? 1 : 0);
                // Matches the build loop order (x outer, z inner, four vertices per cell); only
                // these leading quad vertices are read, skirt vertices are ignored, and grid
                // points shared by adjacent quads are written once per quad.
                int i = (x * grid + z) * 4 + q;
                Vector3d p = tile.face().fromBody(new Vector3d(
                    mesh.vertices()[3 * i], mesh.vertices()[3 * i + 1], mesh.vertices()[3 * i + 2]));
                // The y component in face coordinates is what vertex() set from the sample height
                // (quads use zero inset); the grid is stored row by row along z.
                h[zz * stride + xx] = (float) p.y;
                colors[zz * stride + xx] = mesh.colors()[i];
            }
        }
        return new Patch(tile, mesh, grid, h, colors);
    }

    /** Piecewise-linear height lookup in a patch's own grid at a face {@code (u,v)}, clamped to the patch. */
    private static double height(Patch p, double u, double v) {
        // Coordinates are clamped to the patch and the cell index to grid − 1, so a point on the
        // far edge uses the last cell with a fraction of 1.
        double x = Math.clamp((u - p.tile.u()) * p.grid / p.tile.width(), 0.0, p.grid);
        double z = Math.clamp((v - p.tile.v()) * p.grid / p.tile.depth(), 0.0, p.grid);
        int x0 = Math.min(p.grid - 1, (int) x), z0 = Math.min(p.grid - 1, (int) z);
        int s = p.grid + 1;
        double dx = x - x0, dz = z - z0;
        // Each cell is split into two triangles along its diagonal.
        double a = p.heights[z0 * s + x0], b = p.heights[(z0 + 1) * s + x0];
        double c = p.heights[(z0 + 1) * s + x0 + 1], d = p.heights[z0 * s + x0 + 1];
        // Uses triangle a-b-c when dz >= dx, else a-c-d, and reproduces each corner exactly; e.g.
        // dx 0.25, dz 0.75 gives 0.25a + 0.5b + 0.25c.
        return dz >= dx ? a * (1.0 - dz) + b * (dz - dx) + c * dx
            : a * (1.0 - dx) + c * dz + d * (dx - dz);
    }

    /**
     * Bilinear: blends the two colours of row b and of row b + 1 by the x fraction, then blends
     * those two results by the z fraction, clamped the same way as height().
     */
    private static int color(Patch p, double u, double v) {
        double x = Math.clamp((u - p.tile.u()) * p.grid / p.tile.width(), 0.0, p.grid);
        double z = Math.clamp((v - p.tile.v()) * p.grid / p.tile.depth(), 0.0, p.grid);
        int a = Math.min(p.grid - 1, (int) x), b = Math.min(p.grid - 1, (int) z), s = p.grid + 1;
        return TerrainDetail.blendColor(TerrainDetail.blendColor(p.colors[b * s + a],
            p.colors[b * s + a + 1], x - a), TerrainDetail.blendColor(p.colors[(b + 1) * s + a],
            p.colors[(b + 1) * s + a + 1], x - a), z - b);
    }

    /**
     * Side 0 means b borders a's low-u edge, 1 its high-u edge, 2 its low-v edge and 3 its high-v
     * edge; strict overlap tests exclude tiles meeting only at a corner, and tiles on different
     * faces never touch.
     */
    private static boolean touches(SurfaceLodPlan.Tile a, SurfaceLodPlan.Tile b, int side) {
        if (a.face() != b.face()) return false;
        return switch (side) {
            case 0 -> b.u() + b.width() == a.u() && b.v() < a.v() + a.depth() && b.v() + b.depth() > a.v();
            case 1 -> b.u() == a.u() + a.width() && b.v() < a.v() + a.depth() && b.v() + b.depth() > a.v();
            case 2 -> b.v() + b.depth() == a.v() && b.u() < a.u() + a.width() && b.u() + b.width() > a.u();
            default -> b.v() == a.v() + a.depth() && b.u() < a.u() + a.width() && b.u() + b.width() > a.u();
        };
    }

    public static Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> stitch(CubeSurface surface,
        Map<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> raw, Predicate<SurfaceLodPlan.Tile> refined,
        SurfaceLodMesh.Sampler coarse) {
        LinkedHashMap<SurfaceLodPlan.Tile, Patch> patches = new LinkedHashMap<>();
        raw.forEach((tile, mesh) -> patches.put(tile, patch(surface, tile, mesh)));
        // Starts as a copy of raw, so tiles that need no blending keep their original meshes.
        HashMap<SurfaceLodPlan.Tile, SurfaceLodMesh.Mesh> result = new HashMap<>(raw);
        for (Patch own : patches.values()) {
            if (!refined.test(own.tile)) continue;
            ArrayList<List<Patch>> sides = new ArrayList<>();
            for (int side = 0; side < 4; side++) {
                ArrayList<Patch> list = new ArrayList<>();
                // A touching neighbour qualifies if it is unrefined or its spacing (width / grid)
                // is more than 1% coarser than this tile's; refined neighbours with equal spacing
                // are left alone.
                for (Patch other : patches.values()) if (touches(own.tile, other.tile, side)
                    && (!refined.test(other.tile)
                    || (double) other.tile.width() / other.grid > (double) own.tile.width() / own.grid * 1.01)) {
                    list.add(other);
                }
                sides.add(list);
            }
            // With no qualifying neighbour on any side the mesh stays unchanged.
            if (sides.stream().allMatch(List::isEmpty)) continue;
            // Cloned so the raw meshes, still read through the patches, are not modified.
            float[] vertices = own.mesh.vertices().clone();
            int[] colors = own.mesh.colors().clone();
            // Height corrections move vertices along the face's up axis in body-local space.
            Vector3d normal = own.tile.face().toBody(0, 1, 0);
            for (int i = 0; i < colors.length; i++) {
                Vector3d p = own.tile.face().fromBody(new Vector3d(
                    vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]));
                // Vertex offsets are relative to the tile centre, so adding the centre gives face
                // u and v; gx and gz then express them in grid intervals.
                double u = own.tile.u() + own.tile.width() * 0.5 + p.x;
                double v = own.tile.v() + own.tile.depth() * 0.5 + p.z;
                double gx = (u - own.tile.u()) * own.grid / own.tile.width();
                double gz = (v - own.tile.v()) * own.grid / own.tile.depth();
                double delta = 0.0, red = 0, green = 0, blue = 0, total = 0;
                int rgb = colors[i];
                for (int side = 0; side < 4; side++) {
                    double distance = switch (side) {
                        case 0 -> gx; case 1 -> own.grid - gx; case 2 -> gz; default -> own.grid - gz;
                    };
                    // Only vertices within three intervals of a side that has qualifying
                    // neighbours are affected.
                    if (distance >= 3.0 || sides.get(side).isEmpty()) continue;
                    // Projects the vertex onto that side's edge: sides 0 and 1 fix u at the edge,
                    // sides 2 and 3 fix v.
                    double eu = side == 0 ? own.tile.u() : side == 1 ? own.tile.u() + own.tile.width() : u;
                    double ev = side == 2 ? own.tile.v() : side == 3 ? own.tile.v() + own.tile.depth() : v;
                    Patch neighbour = null;
                    for (Patch other : sides.get(side)) {
                        // Takes the first qualifying neighbour whose extent covers the edge point,
                        // with a 0.01 tolerance for points on its boundary.
                        if (eu >= other.tile.u() - 0.01 && eu <= other.tile.u() + other.tile.width() + 0.01
                            && ev >= other.tile.v() - 0.01 && ev <= other.tile.v() + other.tile.depth() + 0.01) {
                            neighbour = other;
                            break;
                        }
                    }
                    if (neighbour == null) continue;
                    // Smoothstep weight, fading out over three grid intervals from the edge.
                    double w = 1.0 - Math.clamp(distance / 3.0, 0.0, 1.0);
                    // E.g. distance 0 gives weight 1, and distance 1 gives linear 2/3 and smoothed
                    // 20/27 ≈ 0.74.
                    w = w * w * (3.0 - 2.0 * w);
                    double ownEdge = height(own, eu, ev);
                    double target = height(neighbour, eu, ev);
                    // Refined neighbours supply their own mesh colour; unrefined ones are
                    // re-sampled through the coarse sampler at the edge point.
                    int targetColor = refined.test(neighbour.tile) ? color(neighbour, eu, ev)
                        : coarse.at(own.tile.face(), eu, ev).color();
                    // Accumulates the weighted gap between the neighbour's surface and this tile's
                    // own surface at the edge point, so an edge vertex with weight 1 moves onto
                    // the neighbour's height.
                    delta += (target - ownEdge) * w;
                    red += ((targetColor >> 16 & 255) - (rgb >> 16 & 255)) * w;
                    green += ((targetColor >> 8 & 255) - (rgb >> 8 & 255)) * w;
                    blue += ((targetColor & 255) - (rgb & 255)) * w;
                    total += w;
                }
                if (total == 0) continue;
                // Dividing by at least 1 averages overlapping pulls near corners (two sides of
                // weight 1 each give the mean of both gaps), while a single partial weight is
                // applied unscaled.
                double divisor = Math.max(1.0, total);
                delta /= divisor;
                // Moves the vertex along the face's up direction; skirt vertices share their grid
                // position with a surface vertex, so they get the same shift.
                vertices[i * 3] += (float) (normal.x * delta);
                vertices[i * 3 + 1] += (float) (normal.y * delta);
                vertices[i * 3 + 2] += (float) (normal.z * delta);
                // Each 8-bit channel is rounded and clamped to 0–255, and the new colour is built
                // from these three channels alone.
                colors[i] = Math.clamp(Math.round((rgb >> 16 & 255) + red / divisor), 0, 255) << 16
                    | Math.clamp(Math.round((rgb >> 8 & 255) + green / divisor), 0, 255) << 8
                    | Math.clamp(Math.round((rgb & 255) + blue / divisor), 0, 255);
            }
            // Keeps the original origin, so only the offsets change.
            result.put(own.tile, new SurfaceLodMesh.Mesh(own.mesh.origin(), vertices, colors));
        }
        return result;
    }

    private SurfaceLodTransition() {
    }
}
