package com.obrolio.stellarascent.physics;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Unit-quaternion heading error for holding a latched orientation. */
public final class HeadingHold {
	/** Latches the body's current orientation in cosmic space. */
	public static Quaterniond capture(Quaterniondc bodyToScene, Quaterniondc sceneToCosmic) {
		return new Quaterniond(sceneToCosmic).mul(bodyToScene).normalize();
	}

	/** Shortest body rotation from current to reference; vector magnitude is radians. */
	public static Vector3d error(Quaterniondc reference, Quaterniondc bodyToScene, Quaterniondc cosmicToScene) {
		Quaterniond e = new Quaterniond(bodyToScene).conjugate().mul(new Quaterniond(cosmicToScene).mul(reference)).normalize();
		// q and -q are the same rotation. Forcing w >= 0 picks the shorter path of at most pi.
		if (e.w < 0) e.set(-e.x, -e.y, -e.z, -e.w);
		Vector3d v = new Vector3d(e.x, e.y, e.z);
		double length = v.length();
		// The angle is 2*atan2(|v|, w). Example: a 90 degree turn has |v| = w = sqrt(0.5), giving
		// pi/2.
		return length < 1e-10 ? v.zero() : v.mul(2 * Math.atan2(length, e.w) / length);
	}

	private HeadingHold() {}
}
