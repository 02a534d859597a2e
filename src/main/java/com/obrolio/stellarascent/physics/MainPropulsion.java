/*
 * Picks a thrust axis and judges whether it dominates, with capacity as the shared measure: per
 * engine group, the largest positive projection of any actuator's linear thrust, summed over
 * groups. axis compares the six signed unit axes plus each group's strongest thrust direction;
 * dominant compares the chosen axis with four perpendicular directions.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Selects the axis along which the engine groups give the most thrust. */
public final class MainPropulsion {
	public static Vector3d axis(List<ThrusterAllocator.Actuator> actions, int groups) {
		ArrayList<Vector3d> candidates = new ArrayList<>();
		for (Vector3d d : List.of(new Vector3d(1, 0, 0), new Vector3d(-1, 0, 0), new Vector3d(0, 1, 0),
			new Vector3d(0, -1, 0), new Vector3d(0, 0, 1), new Vector3d(0, 0, -1))) candidates.add(d);
		ThrusterAllocator.Actuator[] strongest = new ThrusterAllocator.Actuator[groups];
		// Keeps the strongest actuator per group by linear thrust magnitude; engine indices
		// outside 0..groups-1 are ignored.
		for (var a : actions) if (a.engine() >= 0 && a.engine() < groups && (strongest[a.engine()] == null || a.linear().lengthSquared() > strongest[a.engine()].linear().lengthSquared())) strongest[a.engine()] = a;
		for (var a : strongest) if (a != null && a.linear().isFinite() && a.linear().lengthSquared() > 1.0e-12) {
			Vector3d d = new Vector3d(a.linear()).normalize();
			if (candidates.stream().noneMatch(c -> c.dot(d) > 0.9999)) candidates.add(d);
		}
		double best = 0;
		Vector3d result = new Vector3d(0, 0, 1);
		for (Vector3d d : candidates) {
			double live = capacity(actions, groups, d);
			// A candidate must beat the best by more than 1e-9, so ties keep the earlier one, and
			// zero capacity everywhere leaves +Z.
			if (live > best + 1.0e-9) { best = live; result.set(d); }
		}
		return result;
	}

	/** Sum over engine groups of each group's strongest thrust component along {@code d}. */
	public static double capacity(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc d) {
		// Example: group 0 with (0,0,5) and (3,0,0) and group 1 with (0,0,2) give 5 + 2 = 7 along
		// +Z; thrust pointing against d counts as 0.
		double[] per = new double[groups];
		for (var a : actions) if (a.engine() >= 0 && a.engine() < groups && a.linear().isFinite())
			per[a.engine()] = Math.max(per[a.engine()], Math.max(0, a.linear().dot(d)));
		return Arrays.stream(per).sum();
	}

	/** True when thrust along {@code axis} exceeds 1.5 times the best sideways thrust. */
	public static boolean dominant(List<ThrusterAllocator.Actuator> actions, int groups, Vector3dc axis) {
		// For axis +Z the perpendicular pair is -X and +Y, so the check covers ±X and ±Y.
		Vector3d a = new Vector3d(axis), reference = a.cross(Math.abs(a.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0), new Vector3d()).normalize();
		Vector3d second = new Vector3d(reference).cross(a).normalize();
		double lateral = 0;
		for (Vector3d d : List.of(reference, new Vector3d(reference).negate(), second, new Vector3d(second).negate()))
			lateral = Math.max(lateral, capacity(actions, groups, d));
		return capacity(actions, groups, axis) > Math.max(0.001, lateral * 1.5);
	}

	private MainPropulsion() {}
}
