package com.obrolio.stellarascent.physics;

/** Impact speed at which an impact ignites. */
public final class ImpactIgnition {
	public static final double MINIMUM_SPEED = 100;

	public static boolean detonates(double speed) {
		// NaN and infinite speeds never detonate.
		return Double.isFinite(speed) && speed >= MINIMUM_SPEED;
	}

	private ImpactIgnition() {}
}
