/*
 * Finds where a straight segment first enters a sphere, as a fraction of the segment's length and
 * as a point. firstSphereEntry does the scalar work: it returns 0 when the start is already inside
 * or on the sphere, and -1 when the segment misses the sphere or ends before reaching it.
 * sphereEntry wraps that result and rebuilds the entry point from the same closest-approach
 * geometry.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Exact entry of a segment into a sphere. */
public final class TravelIntersection {

	public record Entry(double fraction, Vec3 point) {
	}

	/**
	 * Returns null when there is no entry, and the start point itself when the start is already
	 * inside.
	 */
	public static Entry sphereEntry(Vec3 start, Vec3 end, Vec3 center, double radius) {
		double fraction = firstSphereEntry(start.x, start.y, start.z, end.x, end.y, end.z,
				center.x, center.y, center.z, radius);
		if (fraction < 0.0) return null;
		if (fraction == 0.0) return new Entry(0.0, start);

		Vec3 relative = start.subtract(center);
		Vec3 delta = end.subtract(start);
		double length = Math.hypot(Math.hypot(delta.x, delta.y), delta.z);
		// The length cannot be zero here, because a positive fraction requires a length of at
		// least 1e-15.
		Vec3 direction = delta.scale(1.0 / length);
		double along = -relative.dot(direction);
		Vec3 closest = new Vec3(
				Math.fma(along, direction.x, relative.x),
				Math.fma(along, direction.y, relative.y),
				Math.fma(along, direction.z, relative.z));
		double distance = closest.length();
		double half = Math.sqrt(Math.max(0.0, (radius - distance) * (radius + distance)));
		// The entry point is the closest point on the line, stepped back along the direction by
		// half the chord, then offset by the centre.
		return new Entry(fraction, center.add(closest.subtract(direction.scale(half))));
	}

	/** Returns [0, 1], or -1 unless the endpoint segment reaches the sphere. */
	public static double firstSphereEntry(double startX, double startY, double startZ,
			double endX, double endY, double endZ, double centerX, double centerY, double centerZ,
			double radius) {
		double rx = startX - centerX;
		double ry = startY - centerY;
		double rz = startZ - centerZ;
		double dx = endX - startX;
		double dy = endY - startY;
		double dz = endZ - startZ;
		if (Math.hypot(Math.hypot(rx, ry), rz) <= radius) return 0.0;

		double length = Math.hypot(Math.hypot(dx, dy), dz);
		// A segment of near-zero length has no direction, so it is reported as a miss.
		if (length < 1.0e-15) return -1.0;
		double x = dx / length;
		double y = dy / length;
		double z = dz / length;
		double along = -(rx * x + ry * y + rz * z);
		// A negative value means the centre lies behind the start, so an outside start only moves
		// farther from it.
		if (along < 0.0) return -1.0;

		double px = Math.fma(along, x, rx);
		double py = Math.fma(along, y, ry);
		double pz = Math.fma(along, z, rz);
		double perpendicular = Math.hypot(Math.hypot(px, py), pz);
		if (perpendicular > radius) return -1.0;

		// (r - p)(r + p) equals r² - p², the squared half chord, and the max clamps rounding below
		// zero. For start (0,0,-10), end (0,0,10) and a radius-2 sphere at the origin, along is 10
		// and distance is 8, giving fraction 0.4.
		double distance = along - Math.sqrt(Math.max(0.0, (radius - perpendicular) * (radius + perpendicular)));
		double fraction = distance / length;
		// An entry beyond the end point is also reported as -1.
		return fraction >= 0.0 && fraction <= 1.0 ? fraction : -1.0;
	}

	private TravelIntersection() {
	}
}
