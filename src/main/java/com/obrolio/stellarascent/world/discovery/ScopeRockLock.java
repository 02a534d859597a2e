/*
 * Tests whether a view direction locks onto a moving rock, given its offset and velocity relative
 * to the eye.
 */
package com.obrolio.stellarascent.world.discovery;

import net.minecraft.world.phys.Vec3;

public final class ScopeRockLock {
	public static boolean matches(Vec3 delta, Vec3 velocity, Vec3 direction, double radius, int zoom) {
		double along = delta.dot(direction);
		double distance = delta.length();
		if (along <= 0 || !Double.isFinite(distance))
			return false;
		Vec3 lateral = delta.subtract(direction.scale(along));
		Vec3 transverse = velocity.subtract(direction.scale(velocity.dot(direction)));
		double tolerance = Math.max(radius, distance * .004 / Math.max(1, zoom));
		// Lead of up to 0.75, taken where the lateral miss, moved along the transverse velocity,
		// is smallest.
		double seconds = transverse.lengthSqr() > 0 ? Math.clamp(-lateral.dot(transverse) / transverse.lengthSqr(), 0, .75) : 0;
		return lateral.add(transverse.scale(seconds)).length() <= tolerance && lateral.length() <= tolerance + distance * .01;
	}

	private ScopeRockLock() {
	}
}
