/*
 * Builds a sorted list of kind and id pairs for candidates that are inside the view frustum and
 * not occluded, then steps forward or backward through it from the current target. The list is
 * rebuilt only when the 3-unit dwell window has lapsed or the list is empty. Every call to next
 * extends that window, so repeated presses keep a stable order.
 */
package com.obrolio.stellarascent.client;

import java.util.Comparator;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Cycles through unobstructed targets in view, keeping a stable order for a short dwell time. */
final class TelescopeSwitch {
	private record Id(TelescopeSelection.Kind kind, long id) {}
	private List<Id> order = List.of();
	private double until;

	boolean expired(double time) { return time > until || order.isEmpty(); }
	void clear() { order = List.of(); until = 0.0; }

	private static boolean hidden(TelescopeSelection.Candidate c, List<TelescopeSelection.Candidate> candidates) {
		Vector3d ray = new Vector3d(c.relative().x, c.relative().y, c.relative().z);
		double distance = ray.length();
		// An observer inside a candidate counts it as hidden.
		if (distance <= c.radius()) return true;
		ray.div(distance);
		// Front is the nearest possible surface distance, using the bounding sphere for cubes. Any
		// other candidate hit closer along this ray occludes it.
		double front = distance - c.radius() * (c.cubeRotation() == null ? 1.0 : Math.sqrt(3.0));
		for (TelescopeSelection.Candidate other : candidates)
			if (!TelescopeSelection.same(c, other) && TelescopeSelection.hitDistance(other, ray) < front) return true;
		return false;
	}

	TelescopeSelection.Candidate next(List<TelescopeSelection.Candidate> candidates, TelescopeSelection.Candidate current,
																		Quaterniondc attitude, double vertical, double aspect, int direction, double time) {
		if (time > until || order.isEmpty()) {
			// Positions are rotated into view space, looking down -z. A candidate passes if its
			// centre lies within the half-angle bounds widened by its radius.
			Quaterniond inverse = new Quaterniond(attitude).conjugate();
			order = candidates.stream().filter(c -> !hidden(c, candidates)).filter(c -> {
				Vector3d p = inverse.transform(new Vector3d(c.relative().x, c.relative().y, c.relative().z));
				double r = c.radius() * (c.cubeRotation() == null ? 1.0 : Math.sqrt(3.0));
				return p.z < 0 && Math.abs(p.y) <= -p.z * Math.tan(vertical / 2.0) + r
						&& Math.abs(p.x) <= -p.z * Math.tan(vertical / 2.0) * aspect + r;
			}).sorted(Comparator.comparing((TelescopeSelection.Candidate c) -> c.kind().ordinal())
					.thenComparingLong(TelescopeSelection.Candidate::id)).map(c -> new Id(c.kind(), c.id()))
					.distinct().toList();
		}
		until = time + 3.0;
		if (order.isEmpty()) return current;
		int index = current == null ? -1 : order.indexOf(new Id(current.kind(), current.id()));
		// When current is absent from the list, forward starts at order[0] (from -1) and backward
		// at the last entry (from 0).
		if (index < 0 && direction < 0) index = 0;
		for (int n = 1; n <= order.size(); n++) {
			int i = Math.floorMod(index + (direction < 0 ? -n : n), order.size());
			Id id = order.get(i);
			// Entries are checked again against this call's candidates, skipping any now missing
			// or hidden. After a full loop, current is returned.
			for (TelescopeSelection.Candidate c : candidates)
				if (c.kind() == id.kind && c.id() == id.id && !hidden(c, candidates)) return c;
		}
		return current;
	}
}
