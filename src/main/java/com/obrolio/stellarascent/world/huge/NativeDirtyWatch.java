/*
 * Chunk hooks: one IntConsumer receives changed section indices, ALL_SECTIONS means every section,
 * and a BooleanSupplier can be set as pause condition.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/** Lets a chunk report changed sections to a registered watcher. */
public interface NativeDirtyWatch {
    int ALL_SECTIONS = Integer.MIN_VALUE;

    void stellarAscent$watch(IntConsumer changes);
    boolean stellarAscent$watched();

    void stellarAscent$changed(int section);
    default void stellarAscent$changed() { stellarAscent$changed(ALL_SECTIONS); }
    /**
     * Non-chunk implementors throw.
     */
    default void stellarAscent$setUnsavedAt(int index) { throw new UnsupportedOperationException("Not a chunk"); }

    void stellarAscent$pauseWhen(BooleanSupplier paused);
    boolean stellarAscent$paused();
}
