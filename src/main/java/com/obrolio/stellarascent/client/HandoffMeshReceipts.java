/*
 * Records, per section, the palette object, revision and address a mesh build began with, along
 * with the completion count at that moment. same checks that those inputs are unchanged, and ready
 * additionally requires that the completion count has grown since begin.
 */
package com.obrolio.stellarascent.client;

import java.util.IdentityHashMap;

/** Per section, the palette, revision and address a mesh was begun for and the completion count at that time. */
final class HandoffMeshReceipts<S, P> {
    private record Receipt<P>(P palette, long revision, long address, long before) {}

    /**
     * This is an identity map, so sections match by reference rather than equals.
     */
    private final IdentityHashMap<S, Receipt<P>> receipts = new IdentityHashMap<>();

    void begin(S section, P palette, long revision, long address, long completions) {
        receipts.put(section, new Receipt<>(palette, revision, address, completions));
    }

    boolean same(S section, P palette, long revision, long address) {
        Receipt<P> receipt = receipts.get(section);
        return receipt != null && receipt.palette == palette
                && receipt.revision == revision && receipt.address == address;
    }

    boolean ready(S section, P palette, long revision, long address, long completions) {
        Receipt<P> receipt = receipts.get(section);
        // same runs first, so a missing receipt never reaches receipt.before; for example, a build
        // begun at 5 completions becomes ready at 6.
        return same(section, palette, revision, address) && completions > receipt.before;
    }

    void clear() { receipts.clear(); }
}
