/*
 * Maps small integer ids to values for one owner at a time. A get or put with a different owner,
 * compared by identity, first clears every entry. The array grows to at least id + 1, or doubles,
 * whichever is larger. used tracks one past the highest id touched, so clear nulls only that
 * prefix.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Arrays;

final class PreviewDensityMap<T> {
	private Object owner;
	private Object[] values = new Object[256];
	private int used;
	@SuppressWarnings("unchecked") T get(Object owner, int id) { prepare(owner, id); return (T) values[id]; }
	void put(Object owner, int id, T value) { prepare(owner, id); values[id] = value; }

	private void prepare(Object newOwner, int id) {
		if (owner != newOwner) { clear(); owner = newOwner; }
		if (id >= values.length) values = Arrays.copyOf(values, Math.max(id + 1, values.length * 2));
		used = Math.max(used, id + 1);
	}

	void clear() { Arrays.fill(values, 0, used, null); used = 0; owner = null; }
}
