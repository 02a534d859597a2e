/*
 * Computes terrain heights from seeded value noise. Each face is split into 32-block cells, and
 * every cell corner gets a hashed value from -8 to 8. Corners are blended with smoothstep weights,
 * so heights stay between 55 and 71 around SEA_Y.
 */
package com.obrolio.stellarascent.world;

/** Deterministic value-noise terrain heights around sea level. */
public final class AlienTerrain {
	public static final int RADIUS = 128;
	public static final int MIN_Y = 16;
	public static final int MAX_Y = 88;
	public static final int SEA_Y = 63;

	private AlienTerrain() {
	}

	/**
	 * floorDiv and floorMod keep negative coordinates in the right cell. For example, u = -1 gives
	 * cell -1 with fraction 31/32, and u = 48 gives cell 1 with fraction 0.5, which smoothstep
	 * leaves at 0.5.
	 */
	public static int height(long seed, int face, int u, int v) {
		int x = Math.floorDiv(u, 32);
		int z = Math.floorDiv(v, 32);
		double fx = Math.floorMod(u, 32) / 32.0D;
		double fz = Math.floorMod(v, 32) / 32.0D;
		fx = fx * fx * (3.0D - 2.0D * fx);
		fz = fz * fz * (3.0D - 2.0D * fz);
		double a = value(seed, face, x, z) * (1.0D - fx) + value(seed, face, x + 1, z) * fx;
		double b = value(seed, face, x, z + 1) * (1.0D - fx) + value(seed, face, x + 1, z + 1) * fx;
		return SEA_Y + (int) Math.round(a * (1.0D - fz) + b * fz);
	}

	private static int value(long seed, int face, int x, int z) {
		return Math.floorMod(hash(seed, face, x, z), 17) - 8;
	}

	/**
	 * Because * binds tighter than ^, each coordinate is multiplied as a long first, then
	 * combined, then scrambled by shift-xor-multiply rounds.
	 */
	public static long hash(long seed, int face, int u, int v) {
		long n = seed ^ face * -7046029254386353131L ^ u * 341873128712L ^ v * 132897987541L;
		n = (n ^ n >>> 30) * -4658895280553007687L;
		n = (n ^ n >>> 27) * -7723592293110705685L;
		return n ^ n >>> 31;
	}
}
