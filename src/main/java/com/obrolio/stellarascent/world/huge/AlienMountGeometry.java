/*
 * Estimates how high a rider sits on a procedural boss from its plan, width and leg count: plans
 * 70 and up use a fixed table, and the rest are derived from body centre and half-height.
 */
package com.obrolio.stellarascent.world.huge;

/** Mount back height for each procedural body plan. */
public final class AlienMountGeometry {
	/** Returns back height in blocks. */
	public static double backHeight(int plan, float width, int legs) {
		// Width and legs are ignored for these plans.
		if (plan >= 70) return switch (plan) {
			case 75 -> 1.0;
			case 78, 80, 85 -> 0.5;
			case 72 -> 0.5;
			case 71 -> 0.8;
			default -> 0.8;
		};
		double scale = Math.clamp(width, 0.7D, plan < 7 ? 1.5D : 1.4D);
		// For upright plans, each leg beyond three lowers the body centre by 0.8.
		boolean upright = plan == 0 || plan == 4 || plan == 6;
		double bodyCentre = plan < 7 ? upright ? 8.0D - (legs - 3) * 0.8D
				: plan == 1 ? 12.0D : plan == 2 ? 16.0D : plan == 3 ? 20.0D : 10.0D
				: plan == 9 ? 12.0D : plan == 8 ? 13.0D : 18.0D;
		double halfHeight = plan >= 14 ? plan == 14 ? 5.2D
				: plan == 21 || plan == 19 ? 7.0D
				: plan == 20 ? 3.6D
				: plan == 15 || plan == 16 ? 3.0D : 2.0D
				: plan < 7 ? (upright ? 5.0D : plan == 3 ? 2.0D : 3.0D) * scale
				: plan == 8 ? 3.0D
				: plan == 9 ? 3.0D * scale
				: plan == 12 ? 1.2D * scale
				: plan == 7 ? 2.5D * scale
				: plan == 10 || plan == 11 ? 3.0D : 1.0D;
		// Measurements are in sixteenths of a block. For plan 1 at width 1.0, the centre is 12 and
		// the half-height is 3, giving 1.501 − 9/16 ≈ 0.94; the result never drops below 0.15.
		return Math.max(0.15D, 1.501D - (bodyCentre - halfHeight) / 16.0D);
	}

	private AlienMountGeometry() {}
}
