package com.obrolio.stellarascent.client;

/** Section offset captured by a RenderChunk snapshot. */
public interface NativeRenderSectionIndex {
    /**
     * True when the snapshot took a fixed section offset instead of calling the chunk for each
     * index.
     */
    boolean stellarAscent$fixedSectionIndex();
    int stellarAscent$minimumSection();
}
