/*
 * Lower values mesh first: step-8 work within distance 3 uses the squared distance, step-2 work
 * adds 16 and all other work adds 32.
 */
package com.obrolio.stellarascent.world.huge;

/** Stable scheduling values for proximity cave meshing. */
public final class CaveHorizonPlan {
	public static double priority(final long dx, final long dz, final int step) {
		final var d2 = (double) dx * dx + (double) dz * dz;
		return step == 8 && d2 <= 9.0 ? d2
				: step == 2 ? 16.0 + d2 : 32.0 + d2;
	}

	private CaveHorizonPlan() {
	}
}
