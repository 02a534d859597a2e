/*
 * Tracks at most one running library operation per player, keyed by player id and tagged with a
 * request id and a deadline. A caller calls begin(), optionally extend(), then finish() with the
 * same request id; expire() sweeps out leases whose deadline has passed and returns them. The
 * times are whatever the caller passes, such as now().
 */
package com.obrolio.stellarascent.world.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Per-player lease table for running library operations. */
public final class LibraryOperations {
	private final Map<UUID, Lease> active = new HashMap<>();
	/** Reference point for {@link #now()}. */
	private static final long ORIGIN = System.nanoTime();

	public boolean busy(UUID player) { return active.containsKey(player); }
	public int size() { return active.size(); }
	/**
	 * A lease counts as owned only when the request id matches, so a stale request cannot extend
	 * or finish a newer one.
	 */
	public boolean owns(UUID player, UUID request) {
		Lease lease = active.get(player);
		return lease != null && lease.request.equals(request);
	}
	public void begin(UUID player, UUID request, long now, long timeout) {
		if (busy(player)) throw new IllegalStateException("A library operation is already running.");
		active.put(player, new Lease(player, request, now + timeout));
	}
	/**
	 * Sets a new deadline of now plus timeout rather than adding to the old deadline.
	 */
	public boolean extend(UUID player, UUID request, long now, long timeout) {
		if (!owns(player, request)) return false;
		active.put(player, new Lease(player, request, now + timeout));
		return true;
	}
	public boolean finish(UUID player, UUID request) {
		return owns(player, request) && active.remove(player) != null;
	}
	/**
	 * A lease is kept while now equals its deadline: with deadline 500, a sweep at 500 keeps it
	 * and a sweep at 501 returns it.
	 */
	public List<Lease> expire(long now) {
		var expired = new ArrayList<Lease>();
		active.values().removeIf(lease -> {
			if (now <= lease.deadline) return false;
			expired.add(lease);
			return true;
		});
		return List.copyOf(expired);
	}
	/**
	 * Drops the player's lease without checking the request id.
	 */
	public void clear(UUID player) { active.remove(player); }
	public void clear() { active.clear(); }
	/** Monotonic milliseconds since this class was loaded. */
	public static long now() { return (System.nanoTime() - ORIGIN) / 1_000_000L; }

	public record Lease(UUID player, UUID request, long deadline) {}
}
