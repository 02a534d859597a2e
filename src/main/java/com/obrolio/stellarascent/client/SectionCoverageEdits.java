/*
 * Keeps, per column, the set of section bits last published and collects edits to it between begin
 * and publish. clear and ready stage a column's new set in pending and mark the column dirty.
 * publish compares each dirty column with its resident set, calls the writer only for bits that
 * differ, and then makes the staged set resident. Empty sets are stored as null.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Partial per-column coverage overlay. Edits stay pending until publish writes
 * the changed cells.
 */
final class SectionCoverageEdits {
    @FunctionalInterface
    interface Writer {
        void cell(int column, int bit, boolean filled);
    }

    private final BitSet[] resident;
    private final BitSet[] pending;
    private final BitSet dirty = new BitSet();
    private final int sections;

    SectionCoverageEdits(int columns, int sections) {
        if (columns < 1 || sections < 1 || sections > 512) {
            throw new IllegalArgumentException("Coverage dimensions");
        }
        resident = new BitSet[columns];
        pending = new BitSet[columns];
        this.sections = sections;
    }

    /**
     * Drops any unpublished edits. With preserve false it also forgets every resident set, so the
     * next publish writes each filled bit again.
     */
    void begin(boolean preserve) {
        for (int i = dirty.nextSetBit(0); i >= 0; i = dirty.nextSetBit(i + 1)) {
            pending[i] = null;
        }
        dirty.clear();
        if (!preserve) {
            Arrays.fill(resident, null);
        }
    }

    void clear(int column) {
        // Stages an empty set, so publish clears every bit the column had filled.
        pending[column] = new BitSet();
        dirty.set(column);
    }

    void ready(int column, int section) {
        // Out-of-range sections are ignored.
        if (section < 0 || section >= sections) {
            return;
        }
        if (pending[column] == null) {
            // The first ready on a column copies its resident set, so edits add to the published
            // state unless clear came first.
            pending[column] = resident[column] == null ? new BitSet() : (BitSet) resident[column].clone();
        }
        pending[column].set(section);
        dirty.set(column);
    }

    boolean publish(Writer writer) {
        boolean changed = false;
        for (int i = dirty.nextSetBit(0); i >= 0; i = dirty.nextSetBit(i + 1)) {
            BitSet next = pending[i];
            BitSet before = resident[i];
            // Example: resident {1,3} and pending {3,4} give an XOR of {1,4}, so the writer
            // receives (1, false) and (4, true).
            if (before == null ? !next.isEmpty() : !before.equals(next)) {
                changed = true;
                BitSet difference = (BitSet) next.clone();
                if (before != null) {
                    difference.xor(before);
                }
                for (int sy = difference.nextSetBit(0); sy >= 0; sy = difference.nextSetBit(sy + 1)) {
                    writer.cell(i, sy, next.get(sy));
                }
            }
            resident[i] = next.isEmpty() ? null : next;
            pending[i] = null;
        }
        dirty.clear();
        return changed;
    }
}
