package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.UniverseCatalog;

/** Body radii and block scales for the compact and huge world formats. */
public final class StellarSizes {
	public static double radiusAU(UniverseCatalog.BodySpec body, boolean huge) {
		if (huge) return HugeBody.terrain(body, WorldScale.HUGE).halfExtent() / WorldScale.HUGE.blocksPerAU();
		// Compact-format blocks per AU; must match blocksPerAU(false).
		return body.radiusBlocks() / 4.508364648312666E06;
	}

	public static double blocksPerAU(boolean huge) {
		return huge ? WorldScale.HUGE.blocksPerAU() : 4.508364648312666E06;
	}

	// One compact block expressed at huge scale.
	public static double enlargement() {
		return WorldScale.HUGE.fromCompactBlocks(1.0);
	}

	// Picks a size band from the seed, then a log-uniform radius inside it.
	public static double asteroidRadius(long seed) {
		// The top 53 bits of the mixed seed scaled by 2^-53 give a uniform value in [0, 1);
		// distinct xor constants decorrelate band and fraction.
		double band = (ProceduralUniverse.mix(seed ^ 0x735ac47L) >>> 11) * 0x1.0p-53;
		double fraction = (ProceduralUniverse.mix(seed ^ 0x248b639L) >>> 11) * 0x1.0p-53;
		double min;
		double max;
		// Band odds: 20% 32-1024, 45% up to 16384, 30% up to 60000, 5% up to 120000.
		if (band < .20) {
			min = 32;
			max = 1024;
		} else if (band < .65) {
			min = 1024;
			max = 16_384;
		} else if (band < .95) {
			min = 16_384;
			max = 60_000;
		} else {
			min = 60_000;
			max = 120_000;
		}
		// Log-uniform in [min, max); for example, fraction 0.5 in the 32-1024 band gives sqrt(32 *
		// 1024), about 181.
		return Math.exp(Math.log(min) + fraction * Math.log(max / min));
	}

	private StellarSizes() {}
}
