package com.obrolio.stellarascent.universe;

/** Pure state rules for transit presentation. */
public final class TransitPresentation {

	/** True while in transit and neither on an asteroid, riding as a passenger nor sleeping. */
	public static boolean parked(boolean transit, boolean asteroid, boolean passenger,
			boolean sleeping) {
		return transit && !asteroid && !passenger && !sleeping;
	}

	/** Field-of-view factor for the given movement speed, or 1 when it is undefined or not positive. */
	public static float motionFov(boolean flying, float movementSpeed, float walkingSpeed) {
		// For example, 0.2 speed, 0.1 walking and not flying gives (2 + 1) / 2 = 1.5.
		float normalSpeed = (flying ? 1.1f : 1.0f) * (movementSpeed / walkingSpeed + 1.0f) / 2.0f;
		// A zero walking speed gives an infinite or NaN ratio, so it falls back to 1.
		return walkingSpeed == 0.0f || !Float.isFinite(normalSpeed) || normalSpeed <= 0.0f
				? 1.0f
				: normalSpeed;
	}

	private TransitPresentation() {
	}
}
