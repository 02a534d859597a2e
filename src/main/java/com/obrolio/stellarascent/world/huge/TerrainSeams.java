/*
 * Blends a square terrain patch's heights and colours toward its four neighbours along shared
 * edges, so adjacent patches meet without cracks. stitch visits every sample and reads each
 * equal-or-larger neighbour at the matching edge point through the bilinear height and color
 * helpers. It pulls the edge row fully toward that value and the next row in by a quarter. Writes
 * go to cloned arrays while all reads use the untouched input, so the order samples are visited
 * never changes the result.
 */
package com.obrolio.stellarascent.world.huge;

/** Adjacent-patch edge stitching. */
public final class TerrainSeams {
    private TerrainSeams() { }

    /**
     * heights and colors each hold (grid+1)² samples stored row by row at index z*(grid+1)+x; key
     * gives the patch's corner u, v and its side length size in the same units.
     */
    public record Patch(HorizonPlan.Tile key, int grid, float[] heights, int[] colors) {
    }

    /**
     * neighbours is indexed 0 low-x, 1 high-x, 2 low-z, 3 high-z and needs at least four entries;
     * null entries and neighbours smaller than own are skipped.
     */
    public static Patch stitch(Patch own, Patch[] neighbours) {
        float[] heights = own.heights.clone();
        int[] colors = own.colors.clone();
        int n = own.grid;
        for (int z = 0; z <= n; z++) {
            for (int x = 0; x <= n; x++) {
                double height = 0;
                double red = 0;
                double green = 0;
                double blue = 0;
                double weight = 0;
                for (int side = 0; side < 4; side++) {
                    Patch other = neighbours[side];
                    if (other == null || other.key.size() < own.key.size()) {
                        continue;
                    }
                    int distance = switch (side) {
                        case 0 -> x;
                        case 1 -> n - x;
                        case 2 -> z;
                        default -> n - z;
                    };
                    if (distance >= 2) {
                        continue;
                    }
                    // A sample already on a stitched edge keeps that edge's correction undiluted.
                    if (distance == 1 && (x == 0 && pulls(own, neighbours[0]) || x == n && pulls(own, neighbours[1])
                        || z == 0 && pulls(own, neighbours[2]) || z == n && pulls(own, neighbours[3]))) {
                        continue;
                    }
                    // u, v is the sample's world position, which the branch below projects onto
                    // the side's edge, so a sample one row in reads the neighbour at the same edge
                    // point as its edge sample.
                    double u = own.key.u() + (double) (own.key.size() * x) / n;
                    double v = own.key.v() + (double) (own.key.size() * z) / n;
                    if (side == 0) {
                        u = own.key.u();
                    } else if (side == 1) {
                        u = own.key.u() + own.key.size();
                    } else if (side == 2) {
                        v = own.key.v();
                    } else {
                        v = own.key.v() + own.key.size();
                    }
                    double h = height(other, u, v);
                    int rgb = color(other, u, v);
                    // Equal sizes meet halfway, so both patches land on the same midpoint when
                    // each is stitched against the other; a larger neighbour is copied outright.
                    if (other.key.size() == own.key.size()) {
                        h = (h + height(own, u, v)) * 0.5;
                        rgb = TerrainDetail.blendColor(color(own, u, v), rgb, 0.5);
                    }
                    // Corrections are deltas from this patch's own value at that edge point, so a
                    // 4.0 edge offset lifts the inner row (weight 0.25) by 1.0.
                    double w = distance == 0 ? 1.0 : 0.25;
                    int original = color(own, u, v);
                    height += (h - height(own, u, v)) * w;
                    red += (((rgb >> 16) & 255) - ((original >> 16) & 255)) * w;
                    green += (((rgb >> 8) & 255) - ((original >> 8) & 255)) * w;
                    blue += ((rgb & 255) - (original & 255)) * w;
                    weight += w;
                }
                if (weight != 0) {
                    int i = z * (n + 1) + x;
                    // A total below 1 (inner row only) applies undivided; a corner touched by two
                    // stitched edges sums to 2 and averages both corrections.
                    double divisor = Math.max(1, weight);
                    int original = own.colors[i];
                    heights[i] = (float) (own.heights[i] + height / divisor);
                    // Each channel is shifted and clamped to 0..255 on its own, and the rebuilt
                    // value keeps only the low 24 RGB bits.
                    colors[i] =
                        Math.clamp(Math.round(((original >> 16) & 255) + red / divisor), 0, 255)
                            << 16
                            | Math.clamp(Math.round(((original >> 8) & 255) + green / divisor), 0, 255)
                                << 8
                            | Math.clamp(Math.round((original & 255) + blue / divisor), 0, 255);
                }
            }
        }
        return new Patch(own.key, n, heights, colors);
    }

    /**
     * Bilinear height at world (u, v), clamped into the patch; at the far edge x1 is capped at
     * grid, so the fraction weight falls on a repeated sample instead of leaving the array.
     */
    public static double height(Patch p, double u, double v) {
        double x = Math.clamp((u - p.key.u()) * p.grid / p.key.size(), 0, p.grid);
        double z = Math.clamp((v - p.key.v()) * p.grid / p.key.size(), 0, p.grid);
        int x0 = (int) x;
        int z0 = (int) z;
        int x1 = Math.min(p.grid, x0 + 1);
        int z1 = Math.min(p.grid, z0 + 1);
        int s = p.grid + 1;
        return (p.heights[z0 * s + x0] * (1 - (x - x0)) + p.heights[z0 * s + x1] * (x - x0)) * (1 - (z - z0))
            + (p.heights[z1 * s + x0] * (1 - (x - x0)) + p.heights[z1 * s + x1] * (x - x0)) * (z - z0);
    }

    private static boolean pulls(Patch own, Patch other) {
        return other != null && other.key.size() >= own.key.size();
    }

    /**
     * Same lookup as height, mixing the four corner colours with two x blends and one z blend.
     */
    private static int color(Patch p, double u, double v) {
        double x = Math.clamp((u - p.key.u()) * p.grid / p.key.size(), 0, p.grid);
        double z = Math.clamp((v - p.key.v()) * p.grid / p.key.size(), 0, p.grid);
        int x0 = (int) x;
        int z0 = (int) z;
        int x1 = Math.min(p.grid, x0 + 1);
        int z1 = Math.min(p.grid, z0 + 1);
        int s = p.grid + 1;
        return TerrainDetail.blendColor(
            TerrainDetail.blendColor(p.colors[z0 * s + x0], p.colors[z0 * s + x1], x - x0),
            TerrainDetail.blendColor(p.colors[z1 * s + x0], p.colors[z1 * s + x1], x - x0),
            z - z0);
    }
}
