/*
 * Lets callers read and replace an opaque facts object stored on a chunk.
 */
package com.obrolio.stellarascent.client;

public interface NativeColumnGeometryAccess {
    Object stellarAscent$geometryFacts();

    void stellarAscent$geometryFacts(Object facts);
}
