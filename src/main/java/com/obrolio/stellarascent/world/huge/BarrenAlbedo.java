/*
 * Computes a packed RGB color for a point on a cube face by scaling each channel of a base
 * material color with a shade factor. The shade comes from three layers of seeded value noise plus
 * a cellular crater field, and it depends only on the seed, face and coordinates, so repeated
 * calls return the same color.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import org.joml.Vector3d;

/**
 * Pure, deterministic surface albedo.
 */
public final class BarrenAlbedo {
	public static int color(
			final int material,
			final long seed,
			final CubeSurface.Face face,
			final double u,
			final double v,
			final double half) {
		final var point = face.toBody(u / half, 1.0, v / half);
		// Broad maria, higher-frequency regolith, and stable craters. All inputs
		// stay in the unit cube to avoid discarding high-order coordinate bits.
		final var broad = noise(seed, point.x * 3.0, point.y * 3.0, point.z * 3.0);
		// Each layer xors the seed with a different constant so the layers sample unrelated
		// lattice values rather than repeating the broad pattern.
		final var regolith = noise(seed ^ 0x3cbL, point.x * 19.0, point.y * 19.0, point.z * 19.0);
		final var ray = noise(seed ^ 0x7fL, point.x * 61.0, point.y * 61.0, point.z * 61.0);

		// Scaling by 5 gives one jittered crater centre per unit cell of the scaled space.
		final var cratePoint = new Vector3d(point).mul(5.0);
		// The starting value 10 is larger than any distance reachable in the 27-cell search,
		// because the point's own cell centre is at most about 1.47 away.
		var nearest = 10.0;
		final long cellX = (long) Math.floor(cratePoint.x);
		final long cellY = (long) Math.floor(cratePoint.y);
		final long cellZ = (long) Math.floor(cratePoint.z);
		for (int dz = -1; dz <= 1; dz++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					final var h = hash(seed ^ 0x187L, cellX + dx, cellY + dy, cellZ + dz);
					// Since unit returns values in [0,1), each centre lies in [0.15, 0.85) of its
					// cell, away from the cell walls.
					final var cx = cellX + dx + 0.15 + 0.7 * unit(h);
					final var cy = cellY + dy + 0.15
							+ 0.7 * unit(ProceduralUniverse.mix(h));
					final var cz = cellZ + dz + 0.15
							+ 0.7 * unit(ProceduralUniverse.mix(h ^ 0x13L));
					final var ex = cratePoint.x - cx;
					final var ey = cratePoint.y - cy;
					final var ez = cratePoint.z - cz;
					nearest = Math.min(nearest, Math.sqrt(ex * ex + ey * ey + ez * ez));
				}
		// Bowl darkens the crater centre: nearest 0 gives 1, and nearest 0.3 gives about 0.28. Rim
		// peaks at distance 0.48 and falls to about 0.18 at 0.58.
		final var bowl = Math.exp(-nearest * nearest * 14.0);
		final var rim = Math.exp(-Math.pow((nearest - 0.48) * 13.0, 2.0));

		// With all noise at 0.5 and no crater, shade is 0.79. At a crater centre it is 0.65. The
		// clamp keeps every channel at or below its material value.
		final var shade = Math.clamp(0.79 + 0.24 * (broad - 0.5)
				+ 0.13 * (regolith - 0.5) + 0.06 * (ray - 0.5) - 0.14 * bowl + 0.11 * rim,
				0.52, 1.0);
		var out = 0;
		// Only the low three bytes are scaled and kept, and the top byte of material is dropped.
		// Shade is at most 1, so a channel cannot overflow into its neighbour.
		for (int shift = 0; shift < 24; shift += 8) {
			final var channel = (material >>> shift) & 0xff;
			out |= (int) Math.round(channel * shade) << shift;
		}
		return out;
	}

	/**
	 * Trilinear blend of hashed corner values in [0,1), weighted by the smoothed fractional
	 * position, so the result also stays in [0,1).
	 */
	private static double noise(
			final long seed,
			final double x,
			final double y,
			final double z) {
		final var x0 = (long) Math.floor(x);
		final var y0 = (long) Math.floor(y);
		final var z0 = (long) Math.floor(z);
		final var wx = smooth(x - x0);
		final var wy = smooth(y - y0);
		final var wz = smooth(z - z0);
		var out = 0.0;
		for (int dx = 0; dx < 2; dx++)
			for (int dy = 0; dy < 2; dy++)
				for (int dz = 0; dz < 2; dz++) {
					final var value = unit(hash(seed, x0 + dx, y0 + dy, z0 + dz));
					out += value * (dx == 0 ? 1.0 - wx : wx) * (dy == 0 ? 1.0 - wy : wy)
							* (dz == 0 ? 1.0 - wz : wz);
				}
		return out;
	}

	private static double smooth(final double value) {
		// Computes 6t^5 - 15t^4 + 10t^3, which is 0 at 0, 1 at 1 and 0.5 at 0.5, with flat slope
		// and curvature at both ends.
		return value * value * value * (value * (value * 6.0 - 15.0) + 10.0);
	}

	private static long hash(final long seed, final long x, final long y, final long z) {
		return ProceduralUniverse.mix(
				seed ^ x * 73856093L ^ y * 19349663L ^ z * 83492791L);
	}

	private static double unit(final long raw) {
		// Keeps the top 53 bits and scales by 2^-53, which gives an exactly representable double
		// in [0,1).
		return (raw >>> 11) * 0x1.0p-53;
	}

	private BarrenAlbedo() {
	}
}
