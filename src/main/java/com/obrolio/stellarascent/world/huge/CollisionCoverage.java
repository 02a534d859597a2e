/*
 * Remembers, for one body at a time, which terrain pages and versions a peer has acknowledged, so
 * callers can test whether a key set is covered or list what is still missing. One request for the
 * current body can be pending; an acknowledge matching its session, sequence and body moves its
 * pages into the received map. Changing body wipes everything. Received entries are kept
 * oldest-first and trimmed to CAPACITY.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToLongFunction;

public final class CollisionCoverage {
    static final int CAPACITY = 8192;

    public record Request(UUID session, long sequence, UUID body, Map<PageKey, Long> pages) {
        public Request {
            Objects.requireNonNull(session); Objects.requireNonNull(body);
            // Requests need a non-negative sequence, 1 to 128 pages and only positive versions;
            // the copy keeps later changes to the caller's map out of the record.
            if (sequence < 0 || pages.isEmpty() || pages.size() > 128 || pages.values().stream().anyMatch(v -> v <= 0))
                throw new IllegalArgumentException("Invalid collision request");
            pages = Map.copyOf(pages);
        }
    }

    private final LinkedHashMap<PageKey, Long> received = new LinkedHashMap<>();
    private UUID body;
    private Request pending;

    public void reset(UUID body) {
        this.body = Objects.requireNonNull(body);
        received.clear();
        pending = null;
    }

    /**
     * Returns true only when the body changed, after clearing all coverage and any pending
     * request.
     */
    public boolean synchronizeBody(UUID current) {
        if (Objects.requireNonNull(current).equals(body)) return false;
        reset(current);
        return true;
    }

    public boolean covers(Collection<PageKey> keys, ToLongFunction<PageKey> incarnation) {
        for (PageKey key : keys) {
            long version = incarnation.applyAsLong(key);
            // A key whose current version is not positive counts as uncovered here, whereas
            // missing skips it, so such keys can never become covered.
            if (version <= 0 || received.getOrDefault(key, 0L) != version) return false;
        }
        return true;
    }

    public Map<PageKey, Long> missing(Collection<PageKey> keys,
            ToLongFunction<PageKey> incarnation) {
        LinkedHashMap<PageKey, Long> result = new LinkedHashMap<>();
        for (PageKey key : keys) {
            long version = incarnation.applyAsLong(key);
            if (version > 0 && received.getOrDefault(key, 0L) != version) result.put(key, version);
        }
        return Collections.unmodifiableMap(result);
    }

    public void request(Request request) {
        if (!request.body().equals(body)) throw new IllegalArgumentException("Collision request for a different body");
        pending = request;
    }

    public Request pending() { return pending; }

    /**
     * Any mismatch leaves the pending request untouched and returns false.
     */
    public boolean acknowledge(UUID session, long sequence, UUID body) {
        if (pending == null || !pending.session().equals(session) || pending.sequence() != sequence
                || !pending.body().equals(body)) return false;
        seed(pending.pages());
        pending = null;
        return true;
    }

    public void seed(Map<PageKey, Long> pages) {
        if (body == null || pages.size() > 128 || pages.values().stream().anyMatch(v -> v <= 0))
            throw new IllegalArgumentException("Invalid acknowledged pages");
        // Removing before putting moves a re-acknowledged key to the end, so the trim below evicts
        // from the front the entries acknowledged longest ago.
        pages.forEach((key, version) -> {
            received.remove(key);
            received.put(key, version);
        });
        while (received.size() > CAPACITY) received.remove(received.keySet().iterator().next());
    }

    int size() { return received.size(); }
}
