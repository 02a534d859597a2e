/*
 * When the stellarascent.hugeClientValidation system property is set, counts why column packets
 * are queued, flushed and sent; otherwise every instance method returns at once. Calls to queued
 * or publication OR reason bits, kind bits and changed section indices into a per-column Pending
 * entry. Calling dequeued removes that entry, tallies it by its reason mask and returns a Flush.
 * The caller passes that Flush to sent, once per recipient. All instances add into one static
 * Totals, and summary formats those totals as a single string.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;

/** Optional, opt-in accounting of why column packets are queued, flushed and sent. Each reason
sets one bit (1 << reason) in a four-bit mask, so flushed and sent totals are indexed by that mask. */
public final class NativePacketReasons {
    /**
     * Read once at class load, so toggling the property later has no effect; Boolean.getBoolean is
     * true only for the value "true", ignoring case.
     */
    public static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation");

    /**
     * These are bit positions in a four-bit reason mask, so masks run 0..15, which is why flushed
     * and sent have 16 slots.
     */
    static final int PUBLICATION = 0, FIRST_PROOF = 1, NEW_VIEWER_PROOF = 2, RECOVERY_PROOF = 3;
    /**
     * Bit positions in the kinds mask; the kind arrays have one slot per kind.
     */
    static final int LOAD = 0, LIVE_EDIT = 1, REFRESH = 2, SANITIZE = 3, BORE = 4, EVICTION = 5;

    static final class Totals {
        final long[] requests = new long[4], insertions = new long[4], flushed = new long[16], sent = new long[16];
        final long[] kindQueued = new long[6], kindFlushed = new long[6], kindSent = new long[6];
        /**
         * Indexed by the distinct-section count of a publication flush, which for a 256-bit set
         * ranges 0..256, hence 257 slots.
         */
        final long[] changedY = new long[257];
        long publicationFlushes, distinctYSum;
        long sameTickFlushes, sameTickPublicationFlushes;
        long pendingOverflow, historyOverflow, unknownY;
    }
    record Flush(int reasons, int kinds, int distinctY) { }
    private static final class Pending { int reasons, kinds; final BitSet changedY = new BitSet(256); }
    /**
     * MIN_VALUE acts as "never flushed", so a column's first flush is not counted as same-tick.
     */
    private static final class History { long any = Long.MIN_VALUE, publication = Long.MIN_VALUE; }

    /** Per-column pending and history state, each bounded by capacity; entries beyond it are only
    counted as overflow. */
    static final class Trace {
        final Totals totals; final int capacity;
        final IdentityHashMap<Object, Pending> pending = new IdentityHashMap<>();
        final IdentityHashMap<Object, History> history = new IdentityHashMap<>();

        Trace(Totals totals, int capacity) { this.totals = totals; this.capacity = capacity; }

        /**
         * Kind -1 means neither a kind bit nor a section index is recorded for this request.
         */
        void queued(Object column, int reason, boolean inserted) { queue(column, reason, inserted, -1, -1); }
        void publication(Object column, int kind, int sectionIndex, boolean inserted) {
            queue(column, PUBLICATION, inserted, kind, sectionIndex);
        }

        private void queue(Object column, int reason, boolean inserted, int kind, int sectionIndex) {
            // Requests and insertions are counted even if the column is then dropped for overflow.
            totals.requests[reason]++; if (inserted) totals.insertions[reason]++;
            if (kind >= 0) totals.kindQueued[kind]++;
            Pending p = pending.get(column);
            if (p == null) {
                // Only columns not already tracked can overflow; existing entries keep
                // accumulating.
                if (pending.size() >= capacity) { totals.pendingOverflow++; return; }
                p = new Pending(); pending.put(column, p);
            }
            p.reasons |= 1 << reason;
            if (kind >= 0) {
                p.kinds |= 1 << kind;
                // Indices outside 0..255, such as -1, are counted as unknownY instead of being
                // set.
                if (sectionIndex >= 0 && sectionIndex < 256) p.changedY.set(sectionIndex); else totals.unknownY++;
            }
        }

        Flush dequeued(Object column, long tick) {
            // Removing the entry means the next queue for this column starts from an empty mask; a
            // column with no entry (never queued, or dropped for overflow) is tallied under mask
            // 0.
            Pending p = pending.remove(column);
            int reasons = p == null ? 0 : p.reasons, kinds = p == null ? 0 : p.kinds;
            int distinct = p == null ? 0 : p.changedY.cardinality();
            // The mask is the index: publication plus recovery proof gives 1|8 = 9, so flushed[9]
            // is incremented.
            totals.flushed[reasons]++;
            for (int i = 0; i < 6; i++) if ((kinds & (1 << i)) != 0) totals.kindFlushed[i]++;
            // The changed-section histogram only covers flushes that include a publication.
            if ((reasons & (1 << PUBLICATION)) != 0) {
                totals.publicationFlushes++; totals.changedY[distinct]++; totals.distinctYSum += distinct;
            }
            History h = history.get(column);
            if (h == null) {
                if (history.size() < capacity) { h = new History(); history.put(column, h); }
                else totals.historyOverflow++;
            }
            if (h != null) {
                // A second flush of the same column at an equal tick counts as a same-tick flush.
                if (h.any == tick) totals.sameTickFlushes++;
                h.any = tick;
                if ((reasons & (1 << PUBLICATION)) != 0) {
                    if (h.publication == tick) totals.sameTickPublicationFlushes++;
                    h.publication = tick;
                }
            }
            return new Flush(reasons, kinds, distinct);
        }

        void sent(Flush flush) {
            // Called once per recipient of a flush, so sent totals can exceed flushed totals.
            totals.sent[flush.reasons()]++;
            for (int i = 0; i < 6; i++) if ((flush.kinds() & (1 << i)) != 0) totals.kindSent[i]++;
        }

        void clear() { pending.clear(); history.clear(); }
    }

    /**
     * The totals are static and shared across all instances, while each instance has its own Trace
     * capped at 8192 columns per map.
     */
    private static final Totals TOTALS = ENABLED ? new Totals() : null;
    private final Trace trace = ENABLED ? new Trace(TOTALS, 8192) : null;

    void queued(Object column, int reason, boolean inserted) { if (ENABLED) trace.queued(column, reason, inserted); }
    void publication(Object column, int kind, int sectionIndex, boolean inserted) {
        if (ENABLED) trace.publication(column, kind, sectionIndex, inserted);
    }
    /**
     * Returns null when disabled; sent ignores that null because it also checks ENABLED first.
     */
    Flush dequeued(Object column, long tick) { return ENABLED ? trace.dequeued(column, tick) : null; }
    void sent(Flush flush) { if (ENABLED) trace.sent(flush); }
    void clear() { if (ENABLED) trace.clear(); }

    /**
     * Sums each reason over every mask that contains its bit, so a multi-reason mask counts under
     * each reason and the per-reason figures can add up to more than total. A mask ANDed with 9
     * equals 9 when both publication and recovery are set, and values[8] is recovery alone.
     */
    private static String totals(long[] values) {
        long publication = 0, firstProof = 0, newViewerProof = 0, recoveryProof = 0, mixedRecovery = 0;
        for (int mask = 1; mask < 16; mask++) {
            if ((mask & (1 << PUBLICATION)) != 0) publication += values[mask];
            if ((mask & (1 << FIRST_PROOF)) != 0) firstProof += values[mask];
            if ((mask & (1 << NEW_VIEWER_PROOF)) != 0) newViewerProof += values[mask];
            if ((mask & (1 << RECOVERY_PROOF)) != 0) recoveryProof += values[mask];
            if ((mask & 9) == 9) mixedRecovery += values[mask];
        }
        return "total=" + Arrays.stream(values).sum() + ",publication=" + publication
            + ",first=" + firstProof + ",newViewer=" + newViewerProof + ",recovery=" + recoveryProof
            + ",recoveryOnly=" + values[8] + ",publicationAndRecovery=" + mixedRecovery + ",unknown=" + values[0];
    }

    public static String summary() {
        // The string is "disabled" when the property was off, because TOTALS is then null.
        if (!ENABLED) return "disabled";
        Totals t = TOTALS; int maxY = 0;
        // Highest nonzero distinct count; it stays 0 if only zero-section publication flushes
        // occurred.
        for (int i = 1; i < t.changedY.length; i++) if (t.changedY[i] > 0) maxY = i;
        return "requests[publication,first,newViewer,recovery]=" + Arrays.toString(t.requests)
            + ",newQueueInsertions=" + Arrays.toString(t.insertions)
            + ",flushed={" + totals(t.flushed) + "},recipientSends={" + totals(t.sent) + "}"
            + ",kinds[load,edit,refresh,sanitize,bore,eviction]={queued=" + Arrays.toString(t.kindQueued)
            + ",flushed=" + Arrays.toString(t.kindFlushed) + ",recipientSends=" + Arrays.toString(t.kindSent) + "}"
            + ",changedY={publicationFlushes=" + t.publicationFlushes + ",distinctSum=" + t.distinctYSum
            + ",zero=" + t.changedY[0] + ",single=" + t.changedY[1] + ",max=" + maxY + "}"
            + ",sameTick={anyColumnFlush=" + t.sameTickFlushes + ",publicationColumnFlush=" + t.sameTickPublicationFlushes + "}"
            + ",observationBounds={pendingOverflow=" + t.pendingOverflow + ",historyOverflow=" + t.historyOverflow
            + ",unknownY=" + t.unknownY + "}";
    }
}
