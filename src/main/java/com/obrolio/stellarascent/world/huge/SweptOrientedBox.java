/*
 * Builds rotated boxes with world-aligned bounds and tests them against block boxes, either for
 * contact along a movement or for static overlap. Both paths share one private cast, and overlap
 * queries pass a zero movement plus a minimum penetration depth.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/// Swept separating-axis test between an oriented box and a static axis-aligned box,
/// using the 15 candidate axes of two boxes.
public final class SweptOrientedBox {
	public record Box(Vector3d center, Vector3d half, Quaterniond rotation, AABB bounds) {}

	public static Box box(AABB local, Vector3d center, Quaterniond rotation) {
		// Only the sizes of local are used; the position comes from center.
		Vector3d half = new Vector3d(local.getXsize(), local.getYsize(), local.getZsize()).mul(.5);
		Quaterniond q = new Quaterniond(rotation).normalize();
		Vector3d ex = q.transform(new Vector3d(half.x, 0, 0));
		Vector3d ey = q.transform(new Vector3d(0, half.y, 0));
		Vector3d ez = q.transform(new Vector3d(0, 0, half.z));
		// Each world extent sums the absolute components of the rotated half axes. For example, a
		// 2×2×2 box turned 45° about y gets x and z extents of about 1.414.
		Vector3d extent = new Vector3d(
				Math.abs(ex.x) + Math.abs(ey.x) + Math.abs(ez.x),
				Math.abs(ex.y) + Math.abs(ey.y) + Math.abs(ez.y),
				Math.abs(ex.z) + Math.abs(ey.z) + Math.abs(ez.z));
		return new Box(new Vector3d(center), half, q,
				new AABB(center.x - extent.x, center.y - extent.y, center.z - extent.z,
						center.x + extent.x, center.y + extent.y, center.z + extent.z));
	}

	public static SweptBodyContact.Hit cast(Box hull, Vector3d movement, AABB solid) {
		return cast(hull, movement, solid, false);
	}

	public static boolean overlaps(Box hull, AABB solid) {
		return overlaps(hull, solid, 1.0E-6);
	}

	public static boolean overlaps(Box hull, AABB solid, double minimumDepth) {
		// The cheap bounds test runs first. The axis test then reports overlap only when
		// penetration exceeds minimumDepth.
		return hull.bounds.intersects(solid) && cast(hull, STATIONARY, solid, true, minimumDepth) != null;
	}

	private static final Vector3d STATIONARY = new Vector3d();

	private static SweptBodyContact.Hit cast(Box hull, Vector3d movement, AABB solid, boolean overlapOnly) {
		return cast(hull, movement, solid, overlapOnly, 1.0E-6);
	}

	private static SweptBodyContact.Hit cast(Box hull, Vector3d movement, AABB solid,
	                                         boolean overlapOnly, double minimumDepth) {
		AABB b = hull.bounds;
		// Broad phase: the test rejects when the bounds, stretched by the movement, stay at least
		// 1e-7 away from the solid on any world axis.
		if (b.maxX + Math.max(0, movement.x) + 1E-7 <= solid.minX ||
				b.minX + Math.min(0, movement.x) - 1E-7 >= solid.maxX ||
				b.maxY + Math.max(0, movement.y) + 1E-7 <= solid.minY ||
				b.minY + Math.min(0, movement.y) - 1E-7 >= solid.maxY ||
				b.maxZ + Math.max(0, movement.z) + 1E-7 <= solid.minZ ||
				b.minZ + Math.min(0, movement.z) - 1E-7 >= solid.maxZ) return null;
		Vector3d[] axes = {new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1)};
		Vector3d[] own = {
				hull.rotation.transform(new Vector3d(1, 0, 0)),
				hull.rotation.transform(new Vector3d(0, 1, 0)),
				hull.rotation.transform(new Vector3d(0, 0, 1))};
		Vector3d delta = new Vector3d(hull.center).sub(
				(solid.minX + solid.maxX) * .5, (solid.minY + solid.maxY) * .5,
				(solid.minZ + solid.maxZ) * .5);
		Vector3d fixedHalf = new Vector3d(solid.getXsize(), solid.getYsize(), solid.getZsize()).mul(.5);
		double enter = Double.NEGATIVE_INFINITY;
		double exit = Double.POSITIVE_INFINITY;
		double penetration = Double.POSITIVE_INFINITY;
		Vector3d normal = null;
		Vector3d escape = null;
		boolean overlapping = true;
		for (int i = 0; i < 15; i++) {
			Vector3d axis = i < 3 ? new Vector3d(axes[i]) : i < 6 ? new Vector3d(own[i - 3])
					: new Vector3d(own[(i - 6) / 3]).cross(axes[(i - 6) % 3]);
			if (axis.lengthSquared() < 1.0E-16) continue;
			axis.normalize();
			double radius = Math.abs(axis.dot(own[0])) * hull.half.x +
					Math.abs(axis.dot(own[1])) * hull.half.y +
					Math.abs(axis.dot(own[2])) * hull.half.z +
					Math.abs(axis.x) * fixedHalf.x + Math.abs(axis.y) * fixedHalf.y +
					Math.abs(axis.z) * fixedHalf.z;
			double distance = delta.dot(axis), speed = movement.dot(axis);
			double depth = radius - Math.abs(distance);
			// Keeps the axis of least penetration, signed to point from the solid toward the hull.
			// This gives the shortest push-out direction.
			if (depth < penetration) {
				penetration = depth;
				escape = new Vector3d(axis).mul(distance >= 0 ? 1 : -1);
			}
			if (depth < -1E-7) overlapping = false;
			if (Math.abs(speed) < 1.0E-12) {
				if (depth < -1E-7) return null;
				continue;
			}
			// This is the range of movement fractions during which the projections overlap on this
			// axis. The latest start across all axes is the contact time, and its axis gives the
			// normal.
			double from = (-radius - distance) / speed;
			double to = (radius - distance) / speed;
			if (from > to) {
				double swap = from;
				from = to;
				to = swap;
			}
			if (from > enter) {
				enter = from;
				normal = new Vector3d(axis).mul(speed > 0 ? -1 : 1);
			}
			exit = Math.min(exit, to);
			if (enter > exit + 1.0E-10) return null;
		}
		// When the boxes already overlap, the hit is at fraction 0 along the escape axis. Overlap
		// queries require real penetration, while sweeps report it only when the movement drives
		// further in.
		if (overlapping)
			return escape != null && (overlapOnly ? penetration > minimumDepth
					: movement.dot(escape) < -1.0E-12) ? new SweptBodyContact.Hit(0, escape) : null;
		return normal != null && enter >= -1E-7 && enter <= 1 && exit >= 0
				? new SweptBodyContact.Hit(Math.max(0, enter), normal) : null;
	}

	private SweptOrientedBox() {
	}
}
