/*
 * A weak-keyed map remembers, per chunk object, the window and ground recorded when both the
 * window was ready and the chunk was resident. Otherwise a resident chunk counts as ready only if
 * its recorded pair equals the current one, and a non-resident chunk loses its record.
 */
package com.obrolio.stellarascent.client;

import java.util.UUID;
import java.util.WeakHashMap;

/** Remembers the surface window and ground that last completed each resident chunk. */
public final class NativeSurfaceOwnership {
	private record Address(UUID window, long ground) {}

	private final WeakHashMap<Object, Address> owners = new WeakHashMap<>();

	public boolean ready(Object chunk, UUID window, long ground, boolean windowReady, boolean resident) {
		var current = new Address(window, ground);
		if (windowReady && resident) {
			owners.put(chunk, current);
			return true;
		}
		if (!resident) owners.remove(chunk);
		return resident && current.equals(owners.get(chunk));
	}

	public void clear() {
		owners.clear();
	}
}
