/*
 * Hooks for compact preview density sampling: prepare, build a function context for a block
 * position and cell size, and report whether compact mode is active.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.level.levelgen.DensityFunction;

public interface PreviewCompactAccess {
    void stellarAscent$compactPrepare();
    DensityFunction.FunctionContext stellarAscent$compactContext(int blockX, int blockY, int blockZ, int cellSize);
    boolean stellarAscent$compactActive();
}
