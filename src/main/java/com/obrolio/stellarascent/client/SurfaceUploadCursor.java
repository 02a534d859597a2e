package com.obrolio.stellarascent.client;

import java.util.List;
import java.util.Map;

/**
 * Resumable first-missing scan over one upload order. Tiles before the cursor are known to have
 * meshes, so each query only looks from the cursor on, and a finished order answers null
 * without any lookup. reset starts over for a new order.
 */
final class SurfaceUploadCursor<T> {
    /**
     * A fresh cursor walks an empty order, so it is exhausted and firstMissing answers null.
     */
    private List<T> order = List.of();
    private int index;

    /** Starts over on a new order, which the cursor then owns. */
    void reset(List<T> order) {
        this.order = order;
        index = 0;
    }

    /** True when this cursor walks exactly this order instance. */
    boolean owns(List<T> order) {
        // Identity, not equals: an equal but new list counts as a different order.
        return this.order == order;
    }

    /** The first tile from the cursor on that has no mesh yet, or null when every tile has one. */
    T firstMissing(Map<T, ?> known) {
        while (index < order.size()) {
            T tile = order.get(index);
            // Only key presence counts, so a tile mapped to null has a mesh.
            if (!known.containsKey(tile)) return tile;
            index++;
        }
        return null;
    }

    /** Marks the tile at the cursor as uploaded; any other tile leaves the cursor where it is. */
    void completed(T tile) {
        // Identity compare. A tile completed out of order does not move the cursor, but
        // firstMissing steps over it later.
        if (index < order.size() && order.get(index) == tile) index++;
    }

    boolean exhausted() {
        return index >= order.size();
    }

    /**
     * The copy shares the order list; only its index moves on its own.
     */
    SurfaceUploadCursor<T> copy() {
        SurfaceUploadCursor<T> copy = new SurfaceUploadCursor<>();
        copy.order = order;
        copy.index = index;
        return copy;
    }
}
