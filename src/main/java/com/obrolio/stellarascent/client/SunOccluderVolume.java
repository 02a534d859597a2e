/*
 * Stores per-section opacity arrays keyed by packed section position, up to a fixed capacity,
 * evicting the oldest-published page when full. It hands out readers that turn a block position
 * into a 0..1 transmission. publish and remove are synchronized and bump a revision counter only
 * when stored data changes, so callers can compare revisions to detect edits. Readers read the
 * concurrent map without the lock and cache the last page they fetched.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.SectionPos;

/** Bounded per-section opacity pages used for sun transmission lookups. */
public final class SunOccluderVolume {
    private final int capacity;
    private final ConcurrentHashMap<Long, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Keys are kept in insertion order, and publish removes and re-inserts its key, so the first
     * entry is the least recently published.
     */
    private final LinkedHashMap<Long, Boolean> order = new LinkedHashMap<>();
    private final AtomicLong revision = new AtomicLong();

    public SunOccluderVolume(final int capacity) {
        this.capacity = capacity;
    }
    public long revision() { return this.revision.get(); }
    public int size() { return this.pages.size(); }
    public synchronized void publish(final int sectionX, final int sectionY,
            final int sectionZ, final byte[] opacity) {
        if (opacity.length != 4096) {
            throw new IllegalArgumentException("A section has 4096 voxels");
        }
        final long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        // Publishing data identical to the stored page changes nothing, not even the revision.
        if (Arrays.equals(this.pages.get(key), opacity)) return;
        // Eviction happens only when a new key arrives at capacity; replacing an existing key
        // never evicts.
        if (!this.pages.containsKey(key) && this.pages.size() >= this.capacity) {
            final long eldest = this.order.keySet().iterator().next();
            this.order.remove(eldest);
            this.pages.remove(eldest);
        }
        // A clone is stored so later writes to the caller's array do not alter the page.
        this.pages.put(key, opacity.clone());
        this.order.remove(key);
        this.order.put(key, true);
        this.revision.incrementAndGet();
    }
    public synchronized void remove(final int sectionX, final int sectionY, final int sectionZ) {
        final long key = SectionPos.asLong(sectionX, sectionY, sectionZ);
        if (this.pages.remove(key) != null) {
            this.order.remove(key);
            this.revision.incrementAndGet();
        }
    }

    public Reader reader() { return new Reader(); }

    /** Caches the most recently looked-up page between queries. */
    public final class Reader {
        private long lastKey = Long.MIN_VALUE;
        private byte[] page;

        public double transmission(final int x, final int y, final int z) {
            // Arithmetic shifts floor negative coordinates, so x = -1 falls in section -1 at local
            // index 15.
            final long key = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // A reader keeps the array it fetched, so a newer publish to the same section is seen
            // only after it looks up a different section.
            if (key != this.lastKey) {
                this.lastKey = key;
                this.page = pages.get(key);
            }
            // The index is y*256 + z*16 + x. Opacity 0 gives 1.0, 255 gives 0.0, and a missing
            // page counts as fully clear.
            return this.page == null ? 1.0
                : (255 - (this.page[((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] & 0xFF))
                    / 255.0;
        }
    }

}
