/*
 * Picks which 16-block chunk columns to stream around a fast-moving player. These are a disc of
 * nearby columns plus a cone ahead along the surface velocity, sorted so close and forward columns
 * come first. The lead method turns a per-tick velocity into a bounded look-ahead offset, and
 * prioritizeUnresolved lets pending column scores override a window interest's priority.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Bounded side- and forward-biased chunk frontier for a boat-speed huge boundary. */
public final class BoatStreamingPlan {
	public record Column(long u, long v, long priority) {
	}

	/** Lead offset scaled from a per-tick step and clamped to 256 blocks. */
	public static Vector3d lead(final Vector3dc planetVelocity) {
		// Projects 160 ticks of travel. For example, 2 blocks per tick gives 320 blocks, which is
		// then shortened to 256. 65536 is 256 squared.
		final var lead = new Vector3d(planetVelocity).mul(160.0);
		if (!lead.isFinite())
			return new Vector3d();
		if (lead.lengthSquared() > 65536.0)
			lead.normalize(256.0);
		return lead;
	}

	/**
	 * Nearby columns within a small radius, plus forward columns in a widening
	 * cone along the direction of travel, both limited by the view distance.
	 */
	public static List<Column> columns(final double playerU, final double playerV,
			final double surfaceU, final double surfaceV, final int roundRadius) {
		if (!Double.isFinite(playerU) || !Double.isFinite(playerV)
				|| !Double.isFinite(surfaceU) || !Double.isFinite(surfaceV))
			return List.of();
		final var speed = Math.hypot(surfaceU, surfaceV);
		// The view distance in chunks is clamped to 2..32 and converted to blocks, so 12 gives
		// 192.
		final var radius = Math.clamp(roundRadius, 2, 32) * 16.0;
		final var near = Math.min(96.0, radius);
		// The look-ahead is at least 128 blocks and grows with speed up to 272, but never exceeds
		// the radius. Speed 50 gives 128, and speed 200 gives 216.
		final var ahead = Math.min(radius,
				Math.max(128.0, Math.min(256.0, speed) + 16.0));
		// With zero speed, forward defaults to +u.
		final double fu = speed > 0.0 ? surfaceU / speed : 1.0;
		final double fv = speed > 0.0 ? surfaceV / speed : 0.0;
		// sqrt(128) is the half-diagonal of a 16x16 chunk, so a chunk is kept when any part of it
		// may cross a boundary.
		final double pad = Math.sqrt(128.0);
		// r is the half-width in chunks of the square scan that encloses both shapes.
		final int r = (int) Math.ceil(Math.min(radius, ahead + near) / 16.0) + 1;
		final long cu = Math.floorDiv((long) Math.floor(playerU), 16L);
		final long cv = Math.floorDiv((long) Math.floor(playerV), 16L);
		final var candidates = new ArrayList<Column>();
		for (int dz = -r; dz <= r; dz++)
			for (int dx = -r; dx <= r; dx++) {
				final long u = cu + dx;
				final long v = cv + dz;
				final double x = u * 16L + 8L - playerU;
				final double z = v * 16L + 8L - playerV;
				final double side2 = x * x + z * z;
				if (side2 > (radius + pad) * (radius + pad))
					continue;
				// forward is the chunk centre's distance along travel, and cross is its
				// perpendicular distance from the travel line.
				final double forward = x * fu + z * fv;
				final double cross = Math.abs(x * fv - z * fu);
				final boolean nearReady = side2 <= (near + pad) * (near + pad);
				// The cone's half-width is the larger of near and 1.25 times the forward distance.
				final boolean aheadReady = forward >= -pad && forward <= ahead + pad
						&& cross <= Math.max(near, forward * 1.25) + pad;
				if (!nearReady && !aheadReady)
					continue;
				// Forward distance lowers the score. A chunk 64 blocks straight ahead scores 4096
				// - 1434, which gives bucket 10, while one 64 blocks behind gets bucket 16.
				final double score = side2 - 0.35 * Math.max(0, forward) * Math.max(0, forward);
				candidates.add(new Column(u, v, Math.max(0L, Math.round(score / 256.0))));
			}
		// Ties are broken on u, then v, so equal inputs always give the same order.
		candidates.sort(Comparator.comparingLong(Column::priority)
				.thenComparingLong(Column::u).thenComparingLong(Column::v));
		return List.copyOf(candidates);
	}

	/** Replaces a non-zero interest with the unresolved score of its column, if any. */
	static LocalPageWindow.Interest prioritizeUnresolved(
			final LocalPageWindow.Interest interest,
			final Map<ColumnPageSource.Column, Long> unresolved) {
		// If the column has no unresolved entry, or the interest's priority is 0, the interest is
		// returned unchanged. Otherwise it is rebuilt with 1 and the unresolved score.
		final var priority = unresolved.get(ColumnPageSource.Column.of(interest.key()));
		return priority == null || interest.priority() == 0 ? interest
				: new LocalPageWindow.Interest(interest.key(), 1, priority);
	}

	private BoatStreamingPlan() {
	}
}
