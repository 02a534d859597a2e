package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/**
 * Builds one preview mesh per LOD quadtree cell.
 *
 * <p>The mesh origin is the cell centre in body-local space; vertices are emitted as body-local
 * offsets from that origin and stored as {@code float}.
 */
public final class SurfaceLodMesh {
    public static final int INTERVALS = 8;

    /** One bounded, finite coarse surface sample. */
    public record Sample(double height, int color, boolean water) {
        public Sample(double height, int color) {
            this(height, color, false);
        }

        public Sample {
            if (!Double.isFinite(height) || Math.abs(height) > 512.0) {
                throw new IllegalArgumentException("Invalid preview relief");
            }
        }
    }

    @FunctionalInterface
    public interface Sampler {
        Sample at(CubeSurface.Face face, double u, double v);
    }

    /** Body-local float vertices (3 floats each) and matching per-vertex colours. */
    public record Mesh(Vector3d origin, float[] vertices, int[] colors) {
        public int vertexCount() {
            return this.colors.length;
        }
    }

    public static Mesh build(CubeSurface surface, SurfaceLodPlan.Tile tile, Sampler sampler) {
        return build(surface, tile, sampler, INTERVALS);
    }

    public static Mesh build(CubeSurface surface, SurfaceLodPlan.Tile tile, Sampler sampler, int grid) {
        if (grid < 2 || grid > 64) throw new IllegalArgumentException("Bounded surface grid required");
        // Each cell emits one quad of 4 vertices (grid*grid*4), and each of the 4 edges emits grid
        // skirt quads (4*grid*4). For grid 8 that is (64 + 32) * 4 = 384 vertices.
        int count = (grid * grid + 4 * grid) * 4;
        float[] vertices = new float[count * 3];
        int[] colors = new int[count];
        // Origin is the tile centre lifted to the face plane at halfExtent, so stored offsets stay
        // small enough for float precision.
        double cu = tile.u() + tile.width() * 0.5;
        double cv = tile.v() + tile.depth() * 0.5;
        Vector3d origin = tile.face().toBody(cu, surface.halfExtent(), cv);

        // Samples are shared by adjacent quads; the (grid+1) square includes both boundary rows so
        // every corner is sampled exactly once.
        Sample[][] samples = new Sample[grid + 1][grid + 1];
        for (int x = 0; x <= grid; x++) {
            for (int z = 0; z <= grid; z++) {
                samples[x][z] = sampler.at(tile.face(),
                    tile.u() + tile.width() * ((double) x / grid),
                    tile.v() + tile.depth() * ((double) z / grid));
            }
        }

        int cursor = 0;
        // One quad (four vertices) per cell.
        for (int x = 0; x < grid; x++) {
            for (int z = 0; z < grid; z++) {
                // Corner order 00, 01, 11, 10 is relied on by SurfaceLodTransition.patch when it
                // reads heights back; changing it breaks that decoding.
                for (int[] q : new int[][] { { x, z }, { x, z + 1 }, { x + 1, z + 1 }, { x + 1, z } }) {
                    cursor = vertex(vertices, colors, cursor, tile, q[0], q[1], samples[q[0]][q[1]], 0, grid);
                }
            }
        }

        // Downward skirt around the boundary so LOD transitions don't crack.
        for (int edge = 0; edge < 4; edge++) {
            for (int i = 0; i < grid; i++) {
                // Edges walk the boundary in sequence: 0 is x=0 with z rising, 1 is x=grid with z
                // falling, 2 is z=0 with x falling, 3 is z=grid with x rising.
                int x0 = edge == 0 ? 0 : edge == 1 ? grid : edge == 2 ? grid - i : i;
                int z0 = edge == 0 ? i : edge == 1 ? grid - i : edge == 2 ? 0 : grid;
                int x1 = edge == 0 ? 0 : edge == 1 ? grid : edge == 2 ? grid - i - 1 : i + 1;
                int z1 = edge == 0 ? i + 1 : edge == 1 ? grid - i - 1 : edge == 2 ? 0 : grid;
                // Top pair is emitted x1 then x0 and the bottom pair x0 then x1, so each skirt
                // quad keeps a consistent winding around its edge.
                cursor = vertex(vertices, colors, cursor, tile, x1, z1, samples[x1][z1], 0.0, grid);
                cursor = vertex(vertices, colors, cursor, tile, x0, z0, samples[x0][z0], 0.0, grid);
                double skirt = seamDepth(tile.width(), tile.depth());
                // The skirt vertices reuse the edge sample's colour and are pushed down by the
                // seam depth, hiding gaps against coarser neighbours.
                cursor = vertex(vertices, colors, cursor, tile, x0, z0, samples[x0][z0], skirt, grid);
                cursor = vertex(vertices, colors, cursor, tile, x1, z1, samples[x1][z1], skirt, grid);
            }
        }
        return new Mesh(origin, vertices, colors);
    }

    /** Emits a body-local vertex relative to the cell centre origin. */
    private static int vertex(float[] vertices, int[] colors, int index, SurfaceLodPlan.Tile tile,
                              int x, int z, Sample sample, double inset, int grid) {
        // x/grid - 0.5 maps grid index 0..grid to -0.5..0.5 of the tile, giving an offset from the
        // tile-centre origin.
        Vector3d p = tile.face().toBody(
            tile.width() * ((double) x / grid - 0.5), sample.height() - inset,
            tile.depth() * ((double) z / grid - 0.5));
        vertices[index * 3] = (float) p.x;
        vertices[index * 3 + 1] = (float) p.y;
        vertices[index * 3 + 2] = (float) p.z;
        colors[index] = sample.color();
        return index + 1;
    }

    /** Camera-relative origin for a patch, computed in double precision. */
    public static Vector3d cameraRelative(Mesh mesh, Vector3d eye) {
        // Subtracting in double before any float conversion keeps precision for large body
        // coordinates.
        return new Vector3d(mesh.origin()).sub(eye);
    }

    /** Skirt depth scaled with the tile size, clamped to [1, 6]. */
    public static double seamDepth(double width, double depth) {
        // Example: a 256-wide tile gives 2; tiles of 128 or less give 1; tiles of 768 or more give
        // 6.
        return Math.min(6.0, Math.max(1.0, Math.min(width, depth) / 128.0));
    }

    private SurfaceLodMesh() {
    }
}
