package com.obrolio.stellarascent.world.huge;

/**
 * Canonical surface function. All inputs are world integers.
 */
public final class BarrenSurface {
	public static double height(
			final long seed,
			final CubeSurface.Face face,
			final long u,
			final long v) {
		// Only the low 16 bits of the seed shift the phase. Seeds that differ only above bit 15
		// give the same terrain.
		final var phase = (seed & 0xffffL) * 0.001 + face.ordinal() * 2.1;
		// Amplitudes bound the height to [-30, 30] blocks.
		return Math.sin(u * 0.011 + phase) * Math.cos(v * 0.013 - phase) * 24.0
				+ Math.sin(u * 0.041 + v * 0.037 + phase) * 6.0;
	}

	/** The first empty block above a possibly fractional surface height. */
	public static long firstAir(
			final long seed,
			final CubeSurface.Face face,
			final long u,
			final long v) {
		// ceil means an integral height of 5 gives 5, and a height of 4.2 also gives 5.
		return (long) Math.ceil(height(seed, face, u, v));
	}

	/** Checks a 4x4 ground summary (sampled at cell centres) and its 8x8 expansion. */
	public static boolean matchesSummary(final long seed, final CubeSurface.Face face,
			final long originU, final long originV, final int[] surface, final int[] columns) {
		if (surface.length != 16 || columns.length != 64)
			return false;
		// Each summary entry samples the centre of a 4x4 block cell. For example, x=1 samples
		// originU + 6.
		for (int z = 0; z < 4; z++)
			for (int x = 0; x < 4; x++)
				if (surface[z * 4 + x] != firstAir(seed, face,
						originU + x * 4 + 2L,
						originV + z * 4 + 2L))
					return false;
		// Each summary cell expands to a 2x2 block of the 8x8 column array.
		for (int z = 0; z < 8; z++)
			for (int x = 0; x < 8; x++)
				if (columns[z * 8 + x] != surface[z / 2 * 4 + x / 2])
					return false;
		return true;
	}

	private BarrenSurface() {
	}
}
