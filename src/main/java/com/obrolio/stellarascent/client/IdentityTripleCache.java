/*
 * A fixed-size, direct-mapped cache keyed by the identity of three objects, with no
 * synchronization. Each key triple hashes to one slot, and a store overwrites whatever triple held
 * that slot before. Lookups compare keys with == rather than equals. A separate combinedEntry flag
 * is set and cleared only by callers and is independent of the stored entries.
 */
package com.obrolio.stellarascent.client;

import java.util.Objects;

final class IdentityTripleCache<V> {
	@FunctionalInterface
	interface Factory<D, V> {
		V create(D delegate, Object first, Object second, Object third);
	}

	private final Object[] first;
	private final Object[] second;
	private final Object[] third;
	private final Object[] values;
	private boolean combinedEntry;

	IdentityTripleCache(int capacity) {
		// A power of two lets slot use & (length - 1) as a modulo, e.g. a capacity of 16 gives the
		// mask 15.
		if (capacity < 1 || Integer.bitCount(capacity) != 1) {
			throw new IllegalArgumentException("Power-of-two cache capacity");
		}
		this.first = new Object[capacity];
		this.second = new Object[capacity];
		this.third = new Object[capacity];
		this.values = new Object[capacity];
	}

	int slot(Object first, Object second, Object third) {
		int hash = System.identityHashCode(first);
		hash = hash * 31 + System.identityHashCode(second);
		hash = hash * 31 + System.identityHashCode(third);
		// Folds the high bits into the low bits, because the mask keeps only the low ones.
		hash ^= hash >>> 16;
		return hash & (values.length - 1);
	}

	@SuppressWarnings("unchecked")
	V getAt(int slot, Object first, Object second, Object third) {
		return this.first[slot] == first && this.second[slot] == second && this.third[slot] == third
				? (V) values[slot] : null;
	}

	void putAt(int slot, Object first, Object second, Object third, V value) {
		// A null value is rejected because getAt returns null to signal a miss.
		Objects.requireNonNull(value);
		this.first[slot] = first;
		this.second[slot] = second;
		this.third[slot] = third;
		values[slot] = value;
	}

	V get(Object first, Object second, Object third) {
		return getAt(slot(first, second, third), first, second, third);
	}

	void put(Object first, Object second, Object third, V value) {
		Objects.requireNonNull(value);
		putAt(slot(first, second, third), first, second, third, value);
	}

	@SuppressWarnings("unchecked")
	<D> V getOrCreate(Object first, Object second, Object third, D delegate, Factory<D, V> factory) {
		int slot = slot(first, second, third);
		V cached = getAt(slot, first, second, third);
		if (cached != null) return cached;
		// The factory runs on every miss, and its result evicts whatever entry shared the slot.
		V created = factory.create(delegate, first, second, third);
		putAt(slot, first, second, third, created);
		return created;
	}

	boolean combinedEntry() {
		return combinedEntry;
	}

	void resetCombinedEntry() {
		combinedEntry = false;
	}

	void markCombinedEntry() {
		combinedEntry = true;
	}
}
