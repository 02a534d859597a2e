/*
 * Keeps a rope as an ordered list of points whose first and last entries are re-pinned to the
 * shoulder and tether on every step. Each step moves interior points by damped Verlet motion plus
 * gravity, then runs ten passes that pull neighbours toward a common segment length and push
 * interior points out of solid boxes. Callers grow or shrink the rope at the shoulder end with
 * addFirst and removeFirst between steps.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Verlet rope between two pinned endpoints, pushed out of solid boxes. */
public final class HarnessRopePhysics {
	/**
	 * Parallel to previous: point i minus previous[i] is that point's velocity, so both lists must
	 * always change together.
	 */
	private final ArrayList<Vec3> points = new ArrayList<>();
	private final ArrayList<Vec3> previous = new ArrayList<>();

	public HarnessRopePhysics(List<Vec3> initial) {
		if (initial.size() < 2) throw new IllegalArgumentException("Two endpoints required");
		points.addAll(initial);
		previous.addAll(initial);
	}

	public List<Vec3> points() { return List.copyOf(points); }

	/**
	 * The new head gets the same previous position, so it starts at rest; removeFirst never leaves
	 * fewer than two points.
	 */
	public void addFirst(Vec3 body) { points.add(0, body); previous.add(0, body); }
	public void removeFirst() { if (points.size() > 2) { points.removeFirst(); previous.removeFirst(); } }

	public void step(Vec3 shoulder, Vec3 tether, double offset, Vec3 gravity, double dt, List<AABB> solid) {
		if (!Double.isFinite(shoulder.lengthSqr() + tether.lengthSqr() + gravity.lengthSqr() + dt) || dt <= 0) return;
		double h = Math.min(0.05, dt);
		int n = points.size() - 1;
		for (int i = 1; i < n; i++) {
			Vec3 p = points.get(i), v = p.subtract(previous.get(i)).scale(0.94);
			if (v.lengthSqr() > 1.0) v = v.normalize();
			previous.set(i, p); points.set(i, p.add(v).add(gravity.scale(h * h)));
		}
		double length = Math.clamp(offset, 0.001, 1.0);
		// The first segment's rest length is offset times the others: a 10-block span over five
		// segments with offset 0.5 gives 10 / 4.5 = 2.22 per segment and 1.11 for the first. Short
		// spans keep at least 1, leaving slack.
		double target = Math.max(1.0, shoulder.distanceTo(tether) / ((n - 1) + length));
		for (int iteration = 0; iteration < 10; iteration++) {
			points.set(0, shoulder); points.set(n, tether);
			for (int i = 1; i <= n; i++) {
				Vec3 a = points.get(i - 1), b = points.get(i), delta = b.subtract(a);
				double current = delta.length();
				if (current < 1.0e-10) continue;
				double want = i == 1 ? length * target : target;
				Vec3 correction = delta.scale((current - want) / current);
				// Point 0 is pinned, so the first segment moves only its far end; the last segment
				// likewise moves only point n - 1.
				if (i == 1) points.set(i, b.subtract(correction));
				else if (i == n) points.set(i - 1, a.add(correction));
				else { points.set(i - 1, a.add(correction.scale(0.5))); points.set(i, b.subtract(correction.scale(0.5))); }
			}
			for (int i = 1; i < n; i++) points.set(i, outside(points.get(i), solid));
		}
		points.set(0, shoulder); points.set(n, tether);
		previous.set(0, shoulder); previous.set(n, tether);
	}

	/**
	 * For each containing box in list order, moves the point just past the nearest face.
	 */
	private static Vec3 outside(Vec3 point, List<AABB> solid) {
		for (AABB b : solid) {
			if (!b.contains(point)) continue;
			double[] push = {point.x - b.minX, b.maxX - point.x, point.y - b.minY, b.maxY - point.y, point.z - b.minZ, b.maxZ - point.z};
			int axis = 0; for (int i = 1; i < 6; i++) if (push[i] < push[axis]) axis = i;
			point = switch (axis) {
				case 0 -> new Vec3(b.minX - 1.0e-5, point.y, point.z); case 1 -> new Vec3(b.maxX + 1.0e-5, point.y, point.z);
				case 2 -> new Vec3(point.x, b.minY - 1.0e-5, point.z); case 3 -> new Vec3(point.x, b.maxY + 1.0e-5, point.z);
				case 4 -> new Vec3(point.x, point.y, b.minZ - 1.0e-5); default -> new Vec3(point.x, point.y, b.maxZ + 1.0e-5);
			};
		}
		return point;
	}
}
