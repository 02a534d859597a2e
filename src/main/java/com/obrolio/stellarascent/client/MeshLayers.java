/*
 * Caches an array of layers for each mesh section, keyed by identity and read through the read
 * function. update applies only the changed sections while the membership epoch stays the same and
 * a changed list is given; otherwise it rebuilds the cache from meshed.
 */
package com.obrolio.stellarascent.client;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntFunction;

public final class MeshLayers<T, L> {
private final Function<T, Collection<L>> read;
private final IntFunction<L[]> arrays;
private final IdentityHashMap<T, L[]> layers = new IdentityHashMap<>();
private final L[] empty;
/**
 * Long.MIN_VALUE makes the first update rebuild, unless the membership epoch is itself
 * Long.MIN_VALUE.
 */
private long epoch = Long.MIN_VALUE;

public MeshLayers(Function<T, Collection<L>> read, IntFunction<L[]> arrays) {
	this.read = read;
	this.arrays = arrays;
	this.empty = arrays.apply(0);
}

public void update(MeshMembership<T> membership, List<T> meshed, List<T> changed) {
	if (epoch == membership.epoch() && changed != null) {
		for (T section : changed) {
			// A changed section that is no longer a member is dropped; otherwise its layers are
			// read again.
			if (!membership.contains(section)) layers.remove(section);
			else put(section);
		}
        } else {
		layers.clear();
		for (T section : meshed) put(section);
		epoch = membership.epoch();
	}
}

private void put(T section) {
	layers.put(section, read.apply(section).toArray(arrays));
}

/**
 * Sections not in the cache get the shared zero-length array rather than null.
 */
public L[] get(T section) {
	L[] result = layers.get(section);
	return result == null ? empty : result;
}
}
