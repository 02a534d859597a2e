/*
 * Decides whether a chunk captured for rendering may map block Y to its section array by a fixed
 * offset, counts such captures when validation is on, and computes that offset. `eligible` checks
 * exact classes and that the chunk's build range matches its dimension before deferring to the
 * palette snapshot check. `captured` is called after a capture to count it, and `index` turns a
 * block Y into an array position.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Native Y-index mapping: a block Y maps to its storage section by a constant offset
 * from the chunk's minimum section, rather than a per-block optional lookup.
 */
public final class NativeRenderSectionIndices {
    /**
     * On by default; setting the reference system property switches the direct mapping off.
     */
    public static final boolean ENABLED = !Boolean.getBoolean("stellarascent.referenceNativeSectionIndices");
    public static final boolean VALIDATING =
            Boolean.getBoolean("stellarascent.hugeClientValidation");

    private static long liveCaptures;

    /**
     * Exact class comparisons reject subclasses as well as other types, and both arguments must be
     * non-null because `getClass` is called on them.
     */
    public static boolean eligible(Object snapshot, LevelChunk chunk) {
        if (!ENABLED || snapshot.getClass() != RenderChunk.class
                || chunk.getClass() != LevelChunk.class)
            return false;
        Level level = chunk.getLevel();
        if (level.getClass() != ClientLevel.class) return false;
        DimensionType dimension = level.dimensionType();
        // The build range must match the dimension and the section count must equal the array
        // length, so the offset from the minimum section addresses the array directly.
        if (chunk.getMinBuildHeight() != dimension.minY()
                || chunk.getHeight() != dimension.height()
                || chunk.getSectionsCount() != chunk.getSections().length) return false;
        return NativeRenderPaletteSnapshots.eligible(chunk);
    }

    public static void captured(LevelChunk chunk) {
        if (!VALIDATING || NativeRenderPaletteSnapshots.isPrivateFixture(chunk)) return;
        liveCaptures++;
        // Only the first counted capture is logged; later ones just raise the count.
        if (liveCaptures == 1) {
            StellarAscent.LOGGER.info("NATIVE SECTION INDEX LIVE CAPTURED: actual "
                    + "current native LevelChunk/ClientLevel passed the unchanged "
                    + "ownership gate and captured its original section offset; "
                    + "constructor evidence only, no invented worker-read count");
        }
    }

    static long liveCaptures() {
        return liveCaptures;
    }

    /**
     * `y >> 4` floors toward negative infinity, so negative Y works: y = -1 with minimumSection -4
     * gives -1 - (-4) = 3, and y = -64 gives 0.
     */
    public static int index(int y, int minimumSection) {
        return (y >> 4) - minimumSection;
    }

    private NativeRenderSectionIndices() {}
}
