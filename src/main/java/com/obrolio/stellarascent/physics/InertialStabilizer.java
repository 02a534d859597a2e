/*
 * Turns linear and angular velocity into a damping demand through ArtificialDrag.correction scaled
 * by 20. The phase is WAITING with zero vectors when either result is not finite, HOLDING when
 * both fall below 0.025 and are zeroed, and DAMPING otherwise.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Damping demand that cancels linear and angular velocity. */
public final class InertialStabilizer {
	public record Demand(Vector3d linear, Vector3d angular, String phase) {}

	public static Demand demand(Vector3dc v, Vector3dc linearCapacity, Vector3dc w, Vector3dc angularCapacity, int maxCount) {
		Vector3d linear = ArtificialDrag.correction(v, linearCapacity, maxCount, 0.05, false).mul(20.0);
		Vector3d angular = ArtificialDrag.correction(w, angularCapacity, maxCount, 0.05, true).mul(20.0);
		if (!linear.isFinite() || !angular.isFinite()) return new Demand(new Vector3d(), new Vector3d(), "WAITING");
		if (linear.length() < 0.025) linear.zero();
		if (angular.length() < 0.025) angular.zero();
		return new Demand(linear, angular, linear.lengthSquared() + angular.lengthSquared() == 0 ? "HOLDING" : "DAMPING");
	}

	private InertialStabilizer() {}
}
