/*
 * Maps face-local (u, v, height) coordinates to eye-relative scene positions. The constructor
 * turns the reference point into an eye-relative origin and the face's three unit axes into scene
 * directions. relative() then offsets linearly from that origin.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Maps face-local (u, v, height) coordinates to eye-relative scene positions. */
public final class FaceScenePlane {
	private final double u, v;
	private final Vector3d origin, x, y, z;

	public FaceScenePlane(HugeSurfaceFrame frame, CubeSurface.Face face, double height,
			Vector3dc eye, double u, double v) {
		this.u = u;
		this.v = v;
		origin = frame.bodyToScene(face.toBody(u, height, v)).sub(eye);
		Quaterniond rotation = frame.bodyToSceneRotation();
		x = rotation.transform(face.toBody(1, 0, 0));
		y = rotation.transform(face.toBody(0, 1, 0));
		z = rotation.transform(face.toBody(0, 0, 1));
	}

	public Vector3d relative(double u, double v) {
		return new Vector3d(origin).fma(u - this.u, x).fma(v - this.v, z);
	}

	/**
	 * height is added to the constructor's height, not treated as absolute.
	 */
	public Vector3d relative(double u, double v, double height) {
		return relative(u, v).fma(height, y);
	}
}
