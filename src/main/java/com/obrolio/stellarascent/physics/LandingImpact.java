package com.obrolio.stellarascent.physics;

/** Fall distance needed to reach a speed under vanilla gravity and drag, with fractional ticks. */
public final class LandingImpact {
	public static float distance(double verticalSpeed) {
		if (!Double.isFinite(verticalSpeed) || verticalSpeed <= 0) return 0;
		double position = 0, previous = 0;
		for (int i = 0; i < 240; i++) {
			// This follows the vanilla tick: add 0.08 gravity, then 0.98 drag. Velocity tends
			// towards 3.92.
			double velocity = (previous + 0.08) * 0.98;
			// Linear interpolation within the tick gives a fractional position.
			if (verticalSpeed <= velocity) return (float) (position + velocity * (verticalSpeed - previous) / (velocity - previous));
			position += velocity;
			previous = velocity;
		}
		// Past 240 ticks the remaining speed gain is estimated with constant acceleration
		// v²/(2*0.08), capped at 10000.
		return (float) Math.min(10_000, position + (verticalSpeed * verticalSpeed - previous * previous) / 0.16);
	}

	/** Damage distance for a fall: nothing up to three blocks, otherwise limited by the speed-based distance. */
	public static float distance(double verticalSpeed, double fallBlocks) {
		if (!Double.isFinite(fallBlocks) || fallBlocks <= 3) return 0;
		// Above three blocks the fall counts at double rate, but never more than the speed allows.
		// Example: 5 blocks gives at most 7.
		return (float) Math.min(distance(verticalSpeed), 3 + 2 * (fallBlocks - 3));
	}

	private LandingImpact() {}
}
