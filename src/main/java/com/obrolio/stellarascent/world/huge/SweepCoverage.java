/*
 * Each axis is handled on its own. A positive component is capped at max − hi and a negative one
 * at min − lo, and the sign is never flipped. For example, hull maxX 10, covered maxX 12 and step
 * x 5 gives 2; a hull already past the boundary gets 0.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/// Shortens a step per axis so the hull does not move past the covered region.
public final class SweepCoverage {
	public static Vector3d constrain(AABB hull, Vector3d step, AABB covered) {
		Vector3d safe = new Vector3d(step);
		for (int a = 0; a < 3; a++) {
			double lo = a == 0 ? hull.minX : a == 1 ? hull.minY : hull.minZ;
			double hi = a == 0 ? hull.maxX : a == 1 ? hull.maxY : hull.maxZ;
			double min = a == 0 ? covered.minX : a == 1 ? covered.minY : covered.minZ;
			double max = a == 0 ? covered.maxX : a == 1 ? covered.maxY : covered.maxZ;
			double v = safe.get(a);
			if (v > 0) safe.setComponent(a, Math.min(v, Math.max(0, max - hi)));
			else if (v < 0) safe.setComponent(a, Math.max(v, Math.min(0, min - lo)));
		}
		return safe;
	}

	private SweepCoverage() {
	}
}
