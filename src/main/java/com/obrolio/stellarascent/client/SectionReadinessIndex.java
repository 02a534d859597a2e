package com.obrolio.stellarascent.client;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

/**
 * The packed addresses of the render sections that pass a readiness test, kept up to date from
 * a journal of changed sections so each query costs work in proportion to the changes. A missed
 * journal (null updates) or a changed section count rebuilds it from all sections. Every
 * address that joins or leaves the set is stamped with a new address revision, so readers can
 * ask what changed since the revision they last saw.
 */
public final class SectionReadinessIndex<T> {
    private final ToLongFunction<T> address;
    private final Predicate<T> ready;
    private final LongOpenHashSet addresses = new LongOpenHashSet();
    /**
     * The returned view is live. It reflects later updates and is not a snapshot.
     */
    private final LongSet view = LongSets.unmodifiable(addresses);
    /** Address to the address revision of its last change. */
    private final Long2LongOpenHashMap changedAt = new Long2LongOpenHashMap();
    /**
     * This sentinel forces a full scan on the first update.
     */
    private long revision = Long.MIN_VALUE;
    private long addressRevision;
    /**
     * -1 never equals a collection size, so the first call always rescans.
     */
    private int sections = -1;

    public SectionReadinessIndex(ToLongFunction<T> address, Predicate<T> ready) {
        this.address = address;
        this.ready = ready;
    }

    /** The journal revision applied last; Long.MIN_VALUE before the first update. */
    public long revision() { return revision; }

    /** Increases whenever an address joins or leaves the set. */
    public long addressRevision() { return addressRevision; }

    /** Addresses that joined or left after the given address revision. */
    public LongSet addressUpdates(long previous) {
        LongOpenHashSet out = new LongOpenHashSet();
        // The comparison is strictly greater. Entries are never removed, so this scans every
        // address that has ever changed, and each one is reported once however often it flipped.
        changedAt.long2LongEntrySet().forEach(e -> { if (e.getLongValue() > previous) out.add(e.getLongKey()); });
        return out;
    }

    /**
     * Brings the set to the given journal revision and returns it (a read-only view). Updates
     * are the sections changed since revision(); null, the first call, or a change in the number
     * of sections rescans all of them.
     */
    public LongSet update(Collection<T> all, long version, List<T> updates) {
        // With the same revision and section count, the updates list is not looked at.
        if (version == revision && all.size() == sections) return view;
        if (updates == null || revision == Long.MIN_VALUE || all.size() != sections) {
            LongOpenHashSet next = new LongOpenHashSet();
            for (T section : all) if (ready.test(section)) next.add(address.applyAsLong(section));
            // Only the difference from the old set is marked, so an address ready both before and
            // after keeps its old stamp.
            LongOpenHashSet removed = new LongOpenHashSet(addresses);
            removed.removeAll(next);
            removed.forEach((long a) -> mark(a, false));
            next.forEach((long a) -> { if (!addresses.contains(a)) mark(a, true); });
        } else {
            for (T section : updates) {
                long a = address.applyAsLong(section);
                boolean now = ready.test(section);
                // Only flips are marked. A repeated section in the updates sees its own earlier
                // mark and adds nothing.
                if (now != addresses.contains(a)) mark(a, now);
            }
        }
        sections = all.size();
        revision = version;
        return view;
    }

    private void mark(long a, boolean present) {
        if (present) addresses.add(a); else addresses.remove(a);
        // Pre-increment makes the first stamp 1, so addressUpdates(0) returns every address that
        // has changed.
        changedAt.put(a, ++addressRevision);
    }
}
