/*
 * Takes a snapshot of the camera's model and projection matrices, rotation and position, and tests
 * section boxes against a frustum built from them. The frustum is projection times model, rotated
 * by the camera rotation, and boxes are given relative to the eye, so testing happens in
 * camera-relative space. matches lets a caller reuse the snapshot while all four inputs are equal.
 */
package com.obrolio.stellarascent.client;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class NativeSectionVisibility {
	private final Matrix4f model;
	private final Matrix4f projection;
	private final Quaterniond rotation;
	private final Vector3d eye;
	private final FrustumIntersection frustum;

	public NativeSectionVisibility(
			Matrix4fc model,
			Matrix4fc projection,
			Quaterniondc rotation,
			Vector3dc camera) {
		// The inputs are copied so that later changes to the caller's objects cannot alter what
		// matches compares against.
		this.model = new Matrix4f(model);
		this.projection = new Matrix4f(projection);
		this.rotation = new Quaterniond(rotation);
		this.eye = new Vector3d(camera);

		// A non-finite matrix disables culling rather than rejecting every section.
		Matrix4f relative = new Matrix4f(projection).mul(model).rotate(new Quaternionf(rotation));
		this.frustum = relative.isFinite() ? new FrustumIntersection(relative) : null;
	}

	public boolean matches(
			Matrix4fc otherModel,
			Matrix4fc otherProjection,
			Quaterniondc otherRotation,
			Vector3dc otherCamera) {
		return this.model.equals(otherModel)
				&& this.projection.equals(otherProjection)
				&& this.rotation.equals(otherRotation)
				&& this.eye.equals(otherCamera);
	}

	/** Tests the 16-block section at the given origin, expanded by one block on every side. */
	public boolean visible(int originX, int originY, int originZ) {
		// With no frustum every section passes; e.g. origin x 32 and eye x 40.5 test the x range
		// -9.5 to 8.5.
		return this.frustum == null || this.frustum.testAab(
				(float) (originX - this.eye.x - 1.0),
				(float) (originY - this.eye.y - 1.0),
				(float) (originZ - this.eye.z - 1.0),
				(float) (originX - this.eye.x + 17.0),
				(float) (originY - this.eye.y + 17.0),
				(float) (originZ - this.eye.z + 17.0));
	}
}
