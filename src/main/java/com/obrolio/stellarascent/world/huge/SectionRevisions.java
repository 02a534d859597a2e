/*
 * Keeps one version counter per section of a column, plus a shared counter that advances every
 * section at once.
 */
package com.obrolio.stellarascent.world.huge;

/** Bounded monotonic section versions for one expanded chunk column. */
final class SectionRevisions {
    private final int first;
    private final long[] values;
    private long all;

    SectionRevisions(int first, int count) {
        if (count < 1 || count > 256) {
            throw new IllegalArgumentException("Unbounded native column");
        }
        this.first = first;
        values = new long[count];
    }

    void changed(int section) {
        // Integer.MIN_VALUE, or any section outside the column, bumps the shared counter and so
        // changes the value of every section.
        if (section == Integer.MIN_VALUE) {
            all++;
            return;
        }
        int i = section - first;
        if (i < 0 || i >= values.length) {
            all++;
            return;
        }
        values[i]++;
    }

    long value(int section) {
        int i = section - first;
        if (i < 0 || i >= values.length) {
            throw new IllegalArgumentException("Section outside column");
        }
        // The sum of the shared and per-section counts; both only grow, so a different value means
        // some change touched this section.
        return all + values[i];
    }
}
