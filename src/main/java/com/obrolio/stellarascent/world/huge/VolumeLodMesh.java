package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocky level-of-detail meshing for sampled volumes: one quad for every solid cell face that
 * borders an empty cell. Sides are numbered 0 -x, 1 +x, 2 -y, 3 +y, 4 -z, 5 +z, as in
 * StructurePreview.Face.
 */
public final class VolumeLodMesh {
    /** A visible cell face: the cell's grid position (its minimum corner), side and 0xRRGGBB colour. */
    public record Quad(int x, int y, int z, int side, int color) {}

    /**
     * Indexed by side, so the rows must stay in the same order as CORNERS and the side numbering.
     */
    private static final int[][] STEP = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * Unit-cube corners of each side, counter-clockwise when seen from outside the cell, so the
     * quads face outward.
     */
    private static final int[][][] CORNERS = {
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}},
            {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}},
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
            {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}}
    };

    /** The four corners of a side; the arrays are shared and must not be changed. */
    public static int[][] corners(int side) {
        return CORNERS[side];
    }

    /**
     * Meshes a grid x height x grid volume stored with one padding cell on every side, indexed as
     * ((z * (height + 2) + y) * (grid + 2) + x); 0 is empty and any other value is the cell colour.
     * Padding cells are never meshed but hide the faces of their neighbours. Quad positions drop
     * the padding, so the first inner cell is at 0, 0, 0.
     */
    public static List<Quad> faces(int[] volume, int grid, int height) {
        // Example: grid 4, height 2 gives stride 6 and layers 4, so the volume needs at least 6 *
        // 6 * 4 = 144 entries.
        int stride = grid + 2, layers = height + 2;
        if (volume.length < stride * stride * layers) throw new IllegalArgumentException("Volume too small");
        ArrayList<Quad> out = new ArrayList<>();
        // Only inner cells 1..grid and 1..height are visited. A step of one in any direction
        // therefore lands at most in the padding, and the neighbour index never leaves the array.
        for (int z = 1; z <= grid; z++)
            for (int y = 1; y <= height; y++)
                for (int x = 1; x <= grid; x++) {
                    int color = volume[(z * layers + y) * stride + x];
                    if (color == 0) continue;
                    for (int side = 0; side < 6; side++) {
                        int[] d = STEP[side];
                        // A face is emitted only toward an empty neighbour. Two solid cells hide
                        // their shared face, whatever their colours.
                        if (volume[((z + d[2]) * layers + y + d[1]) * stride + x + d[0]] == 0)
                            out.add(new Quad(x - 1, y - 1, z - 1, side, color));
                    }
                }
        return out;
    }

    private VolumeLodMesh() {}
}
