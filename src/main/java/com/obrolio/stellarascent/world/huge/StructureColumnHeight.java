/*
 * Finds the height at which a heightmap type first sees an opaque block in a noise column,
 * scanning down from the top of a cell-aligned range. range checks and builds the bounds, and
 * sample walks them.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.function.Predicate;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Top-down heightmap scan over a cached noise column. */
final class StructureColumnHeight {
    record Range(int minY, int maxY, int emptyHeight) {}

    static Range range(int bottom, int columnHeight, int cellHeight, int emptyHeight) {
        long top = 0L + bottom + columnHeight;
        // Returns null when the bottom or the height is not a multiple of the cell height or the
        // top overflows int; e.g. bottom -64, height 384, cell 8 gives the range -64 to 320.
        if (cellHeight <= 0 || columnHeight <= 0 || Math.floorMod(bottom, cellHeight) != 0
                || columnHeight % cellHeight != 0
                || top > Integer.MAX_VALUE || top < Integer.MIN_VALUE) return null;
        return new Range(bottom, (int) top, emptyHeight);
    }

    static int sample(NoiseColumn column, Heightmap.Types type,
                      Range range) {
        Predicate<BlockState> opaque = type.isOpaque();
        for (int y = range.maxY - 1; y >= range.minY; y--) {
            // The result is one above the first opaque block from the top; a column with no opaque
            // block yields emptyHeight.
            if (opaque.test(column.getBlock(y))) return y + 1;
            if (y == Integer.MIN_VALUE) break;
        }
        return range.emptyHeight;
    }

    private StructureColumnHeight() {}
}
