/*
 * Compares a source and a target palette by digest. Each side's digest is recomputed only when
 * that side's object reference or revision differs from the last call; otherwise the cached value
 * is reused.
 */
package com.obrolio.stellarascent.client;

import java.util.function.ToLongFunction;

/** Caches source and target palette digests until a palette's identity or revision changes. */
final class HandoffPaletteMatch<P> {
    private P source, target;
    private long sourceRevision, targetRevision;
    private long sourceDigest, targetDigest;

    boolean matches(P source, long sourceRevision, P target, long targetRevision,
            ToLongFunction<P> digest) {
        if (this.source != source || this.sourceRevision != sourceRevision) {
            sourceDigest = digest.applyAsLong(source);
            this.source = source;
            this.sourceRevision = sourceRevision;
        }
        if (this.target != target || this.targetRevision != targetRevision) {
            targetDigest = digest.applyAsLong(target);
            this.target = target;
            this.targetRevision = targetRevision;
        }
        // Equal digests count as a match, and the two getters return the digests this comparison
        // last used.
        return sourceDigest == targetDigest;
    }

    long sourceDigest() { return sourceDigest; }
    long targetDigest() { return targetDigest; }
}
