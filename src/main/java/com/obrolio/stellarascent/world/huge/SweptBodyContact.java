package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/// Swept contact of a moving point against the body's cube surface.
public final class SweptBodyContact {
	public record Hit(double fraction, Vector3d normal) {
	}

	/// Returns the first entry of `start + t * (end − start)` into the origin-centred
	/// cube of half-extent `half`, with the outward normal of the dominant face, or
	/// `null` when there is no entry or the motion is not inward.
	public static Hit cast(Vector3d start, Vector3d end, double half) {
		return cast(start, end, half, false);
	}

	/// As [#cast(Vector3d, Vector3d, double)] but, when `allowInsideExit` is set, a
	/// start already inside the cube with an entry at zero fraction is reported even
	/// when the motion is not inward.
	public static Hit cast(Vector3d start, Vector3d end, double half, boolean allowInsideExit) {
		// A negative return means the segment never enters the cube.
		double t = HugeEntryGeometry.firstCubeEntry(start, end, half);
		if (t < 0) return null;
		Vector3d hitPoint = new Vector3d(start).lerp(end, t);
		Vector3d bodyNormal = CubeSurface.Face.dominant(hitPoint)
				.toBody(0, 1, 0);
		Vector3d direction = new Vector3d(end).sub(start);
		// Written as a negated >= so that a NaN dot product also counts as inward and reports the
		// hit.
		if (!(direction.dot(bodyNormal) >= 0)) return new Hit(t, bodyNormal);
		boolean tangentialOutward = allowInsideExit
				&& t <= 1.0E-9
				&& Math.max(Math.abs(start.x), Math.max(Math.abs(start.y), Math.abs(start.z))) < half;
		return tangentialOutward ? new Hit(t, bodyNormal) : null;
	}

	/// Removes the inward component of `velocity` along `normal` for the part of the
	/// step after the contact `fraction`. Outward motion is left untouched.
	public static Vector3d constrain(Vector3d velocity, Vector3d normal, double fraction) {
		double dot = velocity.dot(normal);
		return dot < 0
				? new Vector3d(velocity).fma(-dot * (1 - Math.clamp(fraction, 0, 1)), normal)
				: new Vector3d(velocity);
	}

	private SweptBodyContact() {
	}
}
