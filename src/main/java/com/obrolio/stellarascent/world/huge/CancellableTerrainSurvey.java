/*
 * Fills an (intervals+1)-squared grid of heights and water values through a caller callback in
 * row-major order. The current supplier is checked before the first sample, before every sample
 * and once after the last. When it turns false, build returns null and, if remove is given,
 * reports how many samples were left undone.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/** Deadline-safe, bounded sampling of an exact authoritative height source. */
public final class CancellableTerrainSurvey {
	@FunctionalInterface
	public interface Column {
		void sample(long u, long v, int index, float[] heights, float[] water);
	}

	public static TerrainSurveyGrid build(final long originU, final long originV,
			final long spacing, final int intervals,
			final BooleanSupplier current, final Column column, final LongConsumer remove) {
		if (intervals < 1 || intervals > 256)
			throw new IllegalArgumentException("Survey grid");
		// The 256 limit keeps count at 66049 at most.
		final int count = (intervals + 1) * (intervals + 1);
		if (!current.getAsBoolean()) {
			if (remove != null) remove.accept(count);
			return null;
		}
		final var height = new float[count];
		final var water = new float[count];
		// Despite its name, this is the running sample index, so count - radius is the number of
		// unsampled entries.
		int radius = 0;
		for (int row = 0; row <= intervals; row++) {
			for (int entry = 0; entry <= intervals; entry++) {
				if (!current.getAsBoolean()) {
					if (remove != null) remove.accept(count - radius);
					return null;
				}
				// Offsets spread spacing evenly and are then rounded. Spacing 100 with 3 intervals
				// gives 0, 33, 67 and 100.
				column.sample(Math.round(originU + (double) (spacing * entry) / intervals),
						Math.round(originV + (double) (spacing * row) / intervals),
						radius, height, water);
				radius++;
			}
		}
		if (!current.getAsBoolean()) {
			// A cancellation after every sample was taken reports 0.
			if (remove != null) remove.accept(0L);
			return null;
		}
		return new TerrainSurveyGrid(intervals, height, water);
	}

	private CancellableTerrainSurvey() {
	}
}
