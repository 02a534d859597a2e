/*
 * Keeps at most LIMIT values keyed by caller-supplied UUIDs, replacing a value only with one that
 * has a strictly newer timestamp. Once a merge pushes the count past the limit, entries are ranked
 * and only the top LIMIT survive. Priority defaults to zero and reception time defaults to the
 * timestamp.
 */
package com.obrolio.stellarascent.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/** Bounded signal memory keeping the newest entry per id. */
public final class SatelliteMemory<T> {
	public static final int LIMIT = 2048;
	private final Map<UUID, T> entries = new LinkedHashMap<>();
	private final Function<T, UUID> identity;
	private final ToLongFunction<T> timestamp;
	private final java.util.function.ToIntFunction<T> priority;
	private final ToLongFunction<T> reception;

	public SatelliteMemory(Function<T, UUID> identity, ToLongFunction<T> timestamp) {
		// With priority always 0, no entry qualifies for the favoured group when trimming.
		this(identity, timestamp, value -> 0);
	}

	public SatelliteMemory(Function<T, UUID> identity, ToLongFunction<T> timestamp,
			java.util.function.ToIntFunction<T> priority) {
		this(identity, timestamp, priority, timestamp);
	}

	public SatelliteMemory(Function<T, UUID> identity, ToLongFunction<T> timestamp,
			java.util.function.ToIntFunction<T> priority, ToLongFunction<T> reception) {
		this.identity = identity;
		this.timestamp = timestamp;
		this.priority = priority;
		this.reception = reception;
	}

	public Collection<T> values() {
		// Unmodifiable snapshot, so callers can't alter the map.
		return List.copyOf(entries.values());
	}

	public boolean merge(Collection<T> incoming) {
		boolean changed = false;
		for (T value : incoming) {
			UUID id = identity.apply(value);
			T old = entries.get(id);
			// Equal or older timestamps are skipped. This also applies between duplicates inside
			// incoming itself.
			if (old != null && timestamp.applyAsLong(value) <= timestamp.applyAsLong(old)) continue;
			entries.put(id, value);
			changed = true;
		}
		if (entries.size() > LIMIT) {
			ArrayList<T> sorted = new ArrayList<>(entries.values());
			long newest = sorted.stream().mapToLong(reception).max().orElse(0L);
			// Favoured first: priority > 0 and received within 100 of the newest reception. For
			// example, with newest 500, reception 450 is favoured and 399 is not. Ties then go to
			// newer reception, then newer timestamp, then id order.
			sorted.sort(Comparator.comparingInt((T entry) -> priority.applyAsInt(entry) > 0
					&& newest - reception.applyAsLong(entry) <= 100 ? 0 : 1)
					.thenComparing(Comparator.comparingLong(reception).reversed()
					.thenComparing(Comparator.comparingLong(timestamp).reversed())).thenComparing(identity));
			// Rebuilding leaves the map's iteration order matching the ranking.
			entries.clear();
			for (T kept : sorted.subList(0, LIMIT)) entries.put(identity.apply(kept), kept);
		}
		// Reports only inserts and replacements; a trim can evict an entry just added and still
		// return true.
		return changed;
	}

	public void clear() {
		entries.clear();
	}
}
