/*
 * Stores the orientation at a reference tick and a constant angular velocity, and computes the
 * orientation at any tick in closed form. Kick rebases the state to a new tick. The constructor
 * and accessors copy the mutable JOML objects, so callers cannot change the stored state.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Replay-stable orientation body plus finite angular velocity. */
public record BodySpinState(double tick, Quaterniond orientation, Vector3d velocity) {
	public BodySpinState(final double tick, final Quaterniond orientation,
			final Vector3d velocity) {
		// Orientations more than 0.001 from unit squared length are rejected, and smaller drift is
		// normalized away.
		if (!Double.isFinite(tick) || orientation == null || velocity == null
				|| !velocity.isFinite()
				|| !Double.isFinite(orientation.lengthSquared())
				|| Math.abs(orientation.lengthSquared() - 1.0) > 0.001)
			throw new IllegalArgumentException("Invalid body spin");
		final var body = new Quaterniond(orientation);
		if (Math.abs(body.lengthSquared() - 1.0) > 1e-12)
			body.normalize();
		this.tick = tick;
		this.orientation = body;
		this.velocity = new Vector3d(velocity);
	}

	@Override
	public Quaterniond orientation() {
		return new Quaterniond(orientation);
	}

	@Override
	public Vector3d velocity() {
		return new Vector3d(velocity);
	}

	/** Quaternion equations have no gimbal singularity; yaw is not special. */
	public Quaterniond at(final double gameTick) {
		final var speed = velocity.length();
		if (speed < 1e-20)
			return orientation();
		// Velocity is applied per 20 ticks. A length of π over 10 ticks gives π/2, and the angle
		// is reduced modulo 2π.
		final var angle = ((gameTick - tick) / 20.0 * speed) % (Math.PI * 2.0);
		// The spin rotation multiplies from the left, so it is applied after the stored
		// orientation.
		return new Quaterniond().rotationAxis(angle,
				velocity.x / speed, velocity.y / speed, velocity.z / speed)
				.mul(orientation).normalize();
	}

	/** Advance to the given tick, then add a velocity change. */
	public BodySpinState kick(final double gameTick, final Vector3dc deltaVelocity) {
		// Rebasing at gameTick keeps the orientation continuous while the velocity changes.
		return new BodySpinState(gameTick, at(gameTick), new Vector3d(velocity).add(deltaVelocity));
	}
}
