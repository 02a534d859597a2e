/*
 * Geometric tests for cone-shaped coverage, with no stored state. contains checks whether an
 * offset lies inside a cone around an axis whose half-angle grows with the log of distance. swept
 * and detects use a wider detection cone, padded by a radius, to test a whole segment. overlaps
 * decides whether two such cones, set at different centers, intersect; it uses cheap early checks
 * and then alternating projection onto each cone.
 */
package com.obrolio.stellarascent.world;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Conical satellite coverage whose half-angle widens slowly with distance. */
public final class SatelliteCoverage {
	public static double angle(double distance) {
		// Half-angle is 7° plus 0.018 rad per unit of ln(1+d), capped at 58°. For example, d =
		// 1000 gives ln(1001) ≈ 6.91, adding about 0.124 rad (7.1°), for roughly 14.1°.
		return Math.min(Math.toRadians(58), Math.toRadians(7) + Math.log1p(distance) * 0.018);
	}

	public static boolean contains(Vector3dc axis, Vector3dc offset) {
		double distance = offset.length();
		// Offsets under 1e-9 count as inside, which avoids dividing by zero. Dividing the dot
		// product by distance gives the cosine of the angle only when axis has unit length.
		return distance < 1.0E-9 || axis.dot(offset) / distance >= Math.cos(angle(distance));
	}

	private static boolean detects(Vector3dc axis, Vector3dc offset, double radius) {
		double distance = offset.length();
		// Any point inside the padding radius is detected outright. The floor of 1e-9 keeps the
		// later division by distance nonzero.
		if (distance <= Math.max(1.0E-9, radius)) return true;
		// The detection cone is wider than coverage: 20° growing by 0.04 rad per ln(1+d), capped
		// at 80°.
		double angle = Math.min(Math.toRadians(80), Math.toRadians(20) + Math.log1p(distance) * 0.04);
		// Adds the angular radius asin(r/d) of a sphere of radius r, so a sphere that only grazes
		// the cone still counts.
		angle = Math.min(Math.PI, angle + Math.asin(Math.clamp(radius / distance, 0, 1)));
		return axis.dot(offset) / distance >= Math.cos(angle);
	}

	/** True when the finite segment crosses the beam, not merely its endpoints. */
	public static boolean swept(Vector3dc axis, Vector3dc from, Vector3dc to, double sweep) {
		// Endpoints first; the remaining checks look only for interior crossings.
		if (detects(axis, from, sweep) || detects(axis, to, sweep)) return true;

		Vector3d delta = new Vector3d(to).sub(from);
		double length = delta.lengthSquared();
		// A degenerate segment has no interior, and its endpoint was already tested.
		if (length < 1.0E-18) return false;

		double radial = axis.dot(from);
		double slope = axis.dot(delta);
		double offset = from.lengthSquared();
		double trajectory = from.dot(delta);
		// Closest point to the origin: t = -from·delta / |delta|², clamped onto the segment.
		if (detects(axis, new Vector3d(delta).mul(Math.clamp(-trajectory / length, 0, 1)).add(from), sweep)) return true;
		// Second candidate is where d/dt of axis·p(t)/|p(t)| is zero, solving for t =
		// (radial·trajectory − slope·offset) / (slope·trajectory − radial·length). This is the
		// segment point whose direction is nearest the axis. A near-zero denominator means there
		// is no such interior extremum.
		double denominator = slope * trajectory - radial * length;
		return Math.abs(denominator) > 1.0E-18 && detects(axis, new Vector3d(delta)
				.mul(Math.clamp((radial * trajectory - slope * offset) / denominator, 0, 1)).add(from), sweep);
	}

	public static boolean overlaps(Vector3dc aCenter, Vector3dc aAxis, Vector3dc bCenter, Vector3dc bAxis) {
		Vector3d delta = new Vector3d(bCenter).sub(aCenter);
		double distance = delta.length();
		// Coincident centers always overlap.
		if (distance < 1.0E-9) return true;

		// Both cones use the half-angle for the distance between centers.
		double angle = angle(distance);
		double cos = Math.cos(angle), sin = Math.sin(angle);
		// Axes within twice the half-angle of each other share a direction, so the cones
		// intersect.
		if (aAxis.dot(bAxis) > Math.cos(angle * 2) + 1.0E-10) return true;
		if (contains(aAxis, delta) || contains(bAxis, new Vector3d(delta).negate())) return true;
		// Cones are scale-invariant, so the problem is rescaled: A's apex at the origin and B's at
		// the unit vector delta.
		delta.div(distance);
		// Alternating nearest-cap projection contracts towards the nearest surface point.
		Vector3d point = new Vector3d(delta).mul(0.5);

		// Up to 64 rounds. If the projections onto A and B come within 1e-7 of each other, a
		// common point exists; if they never do, the answer is no overlap.
		for (int i = 0; i < 64; i++) {
			Vector3d onA = project(point, aAxis, cos, sin);
			// Moves into B's apex frame, projects, then shifts back.
			Vector3d onB = project(new Vector3d(onA).sub(delta), bAxis, cos, sin).add(delta);
			if (onA.distanceSquared(onB) < 1.0E-14) return true;
			point = onB;
		}
		return false;
	}

	/**
	 * Returns the nearest point to point on an infinite cone with its apex at the origin.
	 */
	private static Vector3d project(Vector3dc point, Vector3dc axis, double cos, double sin) {
		double side = axis.dot(point);
		Vector3d radial = new Vector3d(point).fma(-side, axis);
		double radius = radial.length();
		// Already inside, since the angle from the axis is within the half-angle.
		if (side >= 0 && radius * cos <= side * sin) return new Vector3d(point);

		// Length along the surface generator (cos·axis + sin·radial direction). A negative value
		// means the point is behind the apex, so the apex is the nearest point.
		double distance = Math.max(0, side * cos + radius * sin);
		Vector3d projected = new Vector3d(axis).mul(distance * cos);
		// For a point on the axis, the radial part is skipped and the result stays on the axis.
		if (radius > 1.0E-12) projected.fma(distance * sin / radius, radial);
		return projected;
	}

	private SatelliteCoverage() {}
}
