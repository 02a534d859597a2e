/*
 * Finds the fraction of a step at which a moving box first touches a solid box, along with the
 * face normal that faces the mover. It returns null when the boxes do not meet within the step.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/// Swept test of a moving AABB against a static AABB using per-axis entry and exit
/// intervals. An initial overlap reports the shallowest face only when the step
/// pushes further into it.
public final class SweptBlockContact {
	public static SweptBodyContact.Hit cast(AABB moving, Vector3d step, AABB solid) {
		if (moving.intersects(solid)) {
			double[] depth = {
					moving.maxX - solid.minX, solid.maxX - moving.minX,
					moving.maxY - solid.minY, solid.maxY - moving.minY,
					moving.maxZ - solid.minZ, solid.maxZ - moving.minZ};
			int side = 0;
			for (int i = 1; i < depth.length; i++) if (depth[i] < depth[side]) side = i;
			// Even indices are depths past the solid's min faces, so their normal points negative,
			// and side / 2 picks the axis. For example, if moving.maxX − solid.minX is smallest,
			// the normal is (−1,0,0).
			Vector3d outward = new Vector3d().setComponent(side / 2, side % 2 == 0 ? -1 : 1);
			return step.dot(outward) < -1.0E-12 ? new SweptBodyContact.Hit(0, outward) : null;
		}
		double enter = 0, exit = 1;
		Vector3d normal = new Vector3d();
		double[] lo = {moving.minX, moving.minY, moving.minZ};
		double[] hi = {moving.maxX, moving.maxY, moving.maxZ};
		double[] a = {solid.minX, solid.minY, solid.minZ};
		double[] b = {solid.maxX, solid.maxY, solid.maxZ};
		for (int axis = 0; axis < 3; axis++) {
			double v = step.get(axis);
			if (Math.abs(v) < 1.0E-12) {
				// On an axis with no motion, the boxes must already overlap by more than 1e-7 for
				// any contact to happen.
				if (hi[axis] <= a[axis] + 1.0E-7 || lo[axis] >= b[axis] - 1.0E-7) return null;
				continue;
			}
			double near = (v > 0 ? a[axis] - hi[axis] : b[axis] - lo[axis]) / v;
			double far = (v > 0 ? b[axis] - lo[axis] : a[axis] - hi[axis]) / v;
			// The axis entered last supplies the normal. Within a 1e-9 tie, a later axis takes it
			// over.
			if (near >= enter - 1.0E-9) {
				enter = Math.max(0, near);
				normal.zero().setComponent(axis, v > 0 ? -1 : 1);
			}
			exit = Math.min(exit, far);
			if (enter > exit || exit < 0) return null;
		}
		return enter <= 1 && normal.lengthSquared() > 0 ? new SweptBodyContact.Hit(enter, normal) : null;
	}

	private SweptBlockContact() {
	}
}
