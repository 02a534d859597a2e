/*
 * Holds contacts back until a delay elapses. send schedules each qualifying contact at now plus
 * its flight time in a queue ordered by due tick, and deliver pops everything due. The waves set
 * mirrors each pending (id, seen) pair so the same wave is not queued twice. save and load persist
 * the queue with an Arrival tick per entry.
 */
package com.obrolio.stellarascent.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToLongFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Bounded queue of delayed signal arrivals, deduplicated per wave and persisted to NBT. */
public final class SatelliteReceptionQueue {
	/**
	 * Same id with a different seen value is a separate wave.
	 */
	private record Wave(UUID id, long seen) {}
	private record Reception(long due, SatelliteContact contact) {}

	private final PriorityQueue<Reception> pending = new PriorityQueue<>(Comparator.comparingLong(Reception::due));
	private final Set<Wave> waves = new HashSet<>();

	public int size() {
		return pending.size();
	}

	public boolean send(Collection<SatelliteContact> incoming, Collection<SatelliteContact> known,
			long now, ToLongFunction<SatelliteContact> delay) {
		// Newest known sighting per id; if known repeats an id, the last entry wins.
		HashMap<UUID, Long> seen = new HashMap<>();
		for (SatelliteContact c : known) seen.put(c.id(), c.seen());
		boolean changed = false;
		for (SatelliteContact c : incoming) {
			Wave key = new Wave(c.id(), c.seen());
			// Simulated contacts may fill the queue to 8192, while others stop at 7168, leaving
			// room for simulated traffic.
			if (c.fresh(now) && seen.getOrDefault(c.id(), Long.MIN_VALUE) < c.seen()
					&& pending.size() < (c.simulated() ? 8192 : 7168) && !waves.contains(key)) {
				long flight = delay.applyAsLong(c);
				// Rejects zero or negative flight and any flight whose due tick would overflow a
				// long. Contacts queued earlier in the same call stay queued.
				if (flight < 1 || flight > Long.MAX_VALUE - now) {
					throw new IllegalArgumentException("Signal flight time");
				}
				waves.add(key);
				pending.add(new Reception(now + flight, c));
				changed = true;
			}
		}
		return changed;
	}

	public List<SatelliteContact> deliver(long now) {
		ArrayList<SatelliteContact> out = new ArrayList<>();
		while (!pending.isEmpty() && pending.peek().due <= now) {
			Reception r = pending.poll();
			// Frees the wave key so the same wave can be scheduled again later.
			waves.remove(new Wave(r.contact.id(), r.contact.seen()));
			// Stamps the scheduled due tick rather than now, so a late deliver keeps the intended
			// arrival.
			out.add(r.contact.arrived(r.due));
		}
		return out;
	}

	public ListTag save() {
		ListTag list = new ListTag();
		// Iteration follows heap order, not due order; load rebuilds the ordering.
		for (Reception r : pending) {
			CompoundTag n = r.contact.save();
			n.putLong("Arrival", r.due);
			list.add(n);
		}
		return list;
	}

	public void load(ListTag list) {
		pending.clear();
		waves.clear();
		for (Tag raw : list) {
			// Load caps at 8192 regardless of the simulated flag.
			if (pending.size() >= 8192) break;
			CompoundTag n = (CompoundTag) raw;
			SatelliteContact c = SatelliteContact.load(n);
			// Unreadable contacts and duplicate waves are skipped.
			if (c != null && waves.add(new Wave(c.id(), c.seen()))) {
				// A missing Arrival reads as 0, making the contact due immediately.
				pending.add(new Reception(n.getLong("Arrival"), c));
			}
		}
	}
}
