/*
 * Marks which open cells around one chunk column connect to the top of the sampled range, so a
 * block face can be judged visible from the sky. The constructor samples an 18x18 footprint (the
 * chunk plus a one-block ring) from block height LOW upward into an open-cell bitset. It then runs
 * a breadth-first flood fill from every open cell in the top row through face-adjacent open cells,
 * recording each reached cell in sky. visible then asks whether a block's own cell or any face
 * neighbour was reached.
 */
package com.obrolio.stellarascent.client;

import java.util.BitSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** The Scope is only exterior: open air must connect to the sky. */
final class ScopeExterior {
    /**
     * The 16 columns of a chunk plus one extra column on each side.
     */
    private static final int WIDTH = 18;
    private static final int HEIGHT = 384;
    private static final int LOW = -128;
    private static final int AREA = WIDTH * WIDTH;

    private final BitSet sky;
    private final int height;

    ScopeExterior(Predicate<BlockPos> solid, long u, long v) {
        // Assumes a highest block of 255; with LOW at -128 that asks for 385 rows, which is
        // clamped to 384.
        this(solid, u, v, 255);
    }

    ScopeExterior(Predicate<BlockPos> solid, long u, long v, int highestBlock) {
        // Two rows above the highest block keep the top row clear of it: highestBlock 100 gives
        // 100 + 128 + 2 = 230 rows, so the top row samples block 101. The clamp keeps between 1
        // and HEIGHT rows.
        height = Math.clamp(highestBlock - LOW + 2, 1, HEIGHT);
        sky = new BitSet(AREA * height);
        BitSet open = new BitSet(AREA * height);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < WIDTH; z++) {
                for (int x = 0; x < WIDTH; x++) {
                    // Grid x and z start one block outside the 16-wide chunk so each edge column
                    // has a neighbour; the y sample is LOW + y.
                    p.set(u * 16 + x - 1, LOW + y, v * 16 + z - 1);
                    if (!solid.test(p)) {
                        open.set(index(x, y, z));
                    }
                }
            }
        }

        // A cell is set in sky before it is queued and is never queued again, so AREA * height
        // slots are enough.
        int[] queue = new int[AREA * height];
        int head = 0;
        int tail = 0;
        for (int z = 0; z < WIDTH; z++) {
            for (int x = 0; x < WIDTH; x++) {
                int i = index(x, height - 1, z);
                if (open.get(i)) {
                    sky.set(i);
                    queue[tail++] = i;
                }
            }
        }
        while (head < tail) {
            int i = queue[head++];
            // Inverse of index: y = i / 324, z = (i / 18) % 18, x = i % 18.
            int y = i / AREA;
            int z = (i / WIDTH) % WIDTH;
            int x = i % WIDTH;
            for (int side = 0; side < 6; side++) {
                int xx = x + (side == 0 ? 1 : side == 1 ? -1 : 0);
                int yy = y + (side == 2 ? 1 : side == 3 ? -1 : 0);
                int zz = z + (side == 4 ? 1 : side == 5 ? -1 : 0);
                if (xx >= 0 && xx < WIDTH && yy >= 0 && yy < height
                        && zz >= 0 && zz < WIDTH) {
                    int next = index(xx, yy, zz);
                    if (open.get(next) && !sky.get(next)) {
                        sky.set(next);
                        queue[tail++] = next;
                    }
                }
            }
        }
    }

    /**
     * x varies fastest, then z, then y; one y layer is AREA cells.
     */
    private static int index(int x, int y, int z) {
        return (y * WIDTH + z) * WIDTH + x;
    }

    boolean visible(int x, int blockHeight, int z) {
        int y = blockHeight - LOW;
        // Heights above the sampled rows count as open sky, and heights below LOW are never
        // visible.
        if (y >= height) {
            return true;
        }
        if (y < 0) {
            return false;
        }
        // Shifts chunk-local x and z past the border ring; with x and z in 0..15, the ±1 and
        // ±WIDTH neighbours stay inside the same layer.
        x++;
        z++;
        int i = index(x, y, z);
        // The vertical checks are guarded so the bottom and top rows read no layer outside the
        // grid.
        return sky.get(i)
                || sky.get(i - 1)
                || sky.get(i + 1)
                || sky.get(i - WIDTH)
                || sky.get(i + WIDTH)
                || y > 0 && sky.get(i - AREA)
                || y < height - 1 && sky.get(i + AREA);
    }

}
