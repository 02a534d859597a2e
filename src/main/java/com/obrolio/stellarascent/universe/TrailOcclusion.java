/*
 * Tests whether the triangle made by an eye point and a trail's head and tail touches the
 * axis-aligned cube from -1 to 1 on every axis, using the separating axis test. crossesCube tries
 * candidate axes in order and returns false at the first one that separates: the three cube face
 * normals, then the triangle normal, then the nine cross products of each triangle edge with the
 * cube axes. separated projects the three vertices and the cube onto one axis.
 */
package com.obrolio.stellarascent.universe;

import org.joml.Vector3dc;

/** Triangle/cube overlap by the Separating Axis Theorem. */
public final class TrailOcclusion {

	public static boolean crossesCube(Vector3dc eye, Vector3dc head, Vector3dc tail) {
		if (separated(eye, head, tail, 1, 0, 0) || separated(eye, head, tail, 0, 1, 0)
				|| separated(eye, head, tail, 0, 0, 1)) return false;

		double e0x = head.x() - eye.x(), e0y = head.y() - eye.y(), e0z = head.z() - eye.z();
		double e1x = tail.x() - eye.x(), e1y = tail.y() - eye.y(), e1z = tail.z() - eye.z();
		// The cross product e0 × e1 is the triangle's normal.
		if (separated(eye, head, tail,
				e0y * e1z - e0z * e1y, e0z * e1x - e0x * e1z, e0x * e1y - e0y * e1x))
			return false;
		return !edgeSeparated(eye, head, tail, e0x, e0y, e0z)
				&& !edgeSeparated(eye, head, tail, e1x, e1y, e1z)
				&& !edgeSeparated(eye, head, tail,
						tail.x() - head.x(), tail.y() - head.y(), tail.z() - head.z());
	}

	private static boolean edgeSeparated(Vector3dc a, Vector3dc b, Vector3dc c,
			double ex, double ey, double ez) {
		// These three vectors are the edge crossed with the x, y and z unit axes.
		return separated(a, b, c, 0, ez, -ey) || separated(a, b, c, -ez, 0, ex)
				|| separated(a, b, c, ey, -ex, 0);
	}

	/** Exact contact counts as overlapping. */
	private static boolean separated(Vector3dc a, Vector3dc b, Vector3dc c,
			double axisx, double axisy, double axisz) {
		double scale = Math.max(Math.abs(axisx), Math.max(Math.abs(axisy), Math.abs(axisz)));
		// A zero axis comes from a degenerate triangle or an edge parallel to a cube axis, and it
		// cannot separate anything.
		if (scale == 0) return false;
		axisx /= scale;
		axisy /= scale;
		axisz /= scale;

		// The cube of half-extent 1 projects onto the interval [-radius, radius]; for axis (1, 1,
		// 0) the radius is 2.
		double radius = Math.abs(axisx) + Math.abs(axisy) + Math.abs(axisz);
		double p0 = a.x() * axisx + a.y() * axisy + a.z() * axisz;
		double p1 = b.x() * axisx + b.y() * axisy + b.z() * axisz;
		double p2 = c.x() * axisx + c.y() * axisy + c.z() * axisz;
		return Math.min(p0, Math.min(p1, p2)) > radius
				|| Math.max(p0, Math.max(p1, p2)) < -radius;
	}

	private TrailOcclusion() {
	}
}
