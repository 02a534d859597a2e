package com.obrolio.stellarascent.client;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Bounded journal of weakly referenced values, each tagged with the revision at which it was added. */
final class RevisionJournal<T> {
	private record Change<T>(long revision, WeakReference<T> value) {}

	private final int limit;
	private final ArrayDeque<Change<T>> changes = new ArrayDeque<>();
	/**
	 * Volatile so value() can be read without the lock; add writes it only after the entry is in
	 * the deque.
	 */
	private volatile long revision;

	RevisionJournal(int limit) {
		if (limit < 1) throw new IllegalArgumentException("Journal capacity");
		this.limit = limit;
	}

	long value() {
		return revision;
	}

	synchronized void add(T value) {
		long next = revision + 1;
		changes.addLast(new Change<>(next, new WeakReference<>(value)));
		// Only the newest limit entries are kept; older revisions then count as missed in after().
		if (changes.size() > limit) changes.removeFirst();
		revision = next;
	}

	/** Returns every live value changed after {@code previous} and at or before {@code through}; null means the caller missed too many changes. */
	synchronized List<T> after(long previous, long through) {
		if (previous == through) return List.of();
		// The oldest kept entry must directly follow previous; any larger gap means dropped
		// entries, so null tells the caller to resync in full.
		if (!changes.isEmpty() && previous < changes.getFirst().revision - 1) return null;
		var result = new ArrayList<T>();
		// Walking newest first stops at the first revision at or below previous; the reverse then
		// restores the order of addition.
		for (var it = changes.descendingIterator(); it.hasNext();) {
			var change = it.next();
			if (change.revision <= previous) break;
			if (change.revision <= through) {
				T value = change.value.get();
				// Values that have been collected are left out, so the list may be shorter than
				// the number of revisions in the range.
				if (value != null) result.add(value);
			}
		}
		Collections.reverse(result);
		return result;
	}
}
