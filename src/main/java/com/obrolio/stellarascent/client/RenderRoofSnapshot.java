package com.obrolio.stellarascent.client;

import net.minecraft.world.level.BlockAndTintGetter;

/** Roof lookup provided by render snapshots. */
public interface RenderRoofSnapshot {
    /**
     * Callers supply block column coordinates; the meaning of the returned height comes from the
     * implementing snapshot.
     */
    int stellarAscent$roof(BlockAndTintGetter level, int x, int z);
}
