package com.obrolio.stellarascent.physics;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Accumulates duty credit per chord and pulses the requested chord with the most credit, holding it for a
 * minimum number of steps while it stays requested.
 */
public final class PilotChordPulse {
	private final Map<Set<Integer>, Double> credit = new LinkedHashMap<>();
	private Set<Integer> held = Set.of();
	private int remaining;

	public Set<Integer> step(Map<Set<Integer>, Double> requested, int minimum) {
		double total = 0;
		for (Map.Entry<Set<Integer>, Double> entry : requested.entrySet()) {
			// Non-finite duties count as 0 and the rest are clamped to 0 to 1.
			double duty = Double.isFinite(entry.getValue()) ? Math.clamp(entry.getValue(), 0, 1) : 0;
			total += duty; credit.merge(entry.getKey(), duty, Double::sum);
		}
		// With near-zero total demand all credit and the held chord reset.
		if (total < 1.0e-4) { credit.clear(); held = Set.of(); remaining = 0; return held; }
		// A held chord keeps firing while still requested, paying one unit of credit per step.
		if (remaining > 0 && requested.getOrDefault(held, 0.0) > 1.0e-4) { remaining--; credit.merge(held, -1.0, Double::sum); return held; }
		held = Set.of(); remaining = 0;
		// A new pulse starts only once total credit of the requested chords reaches one full step.
		if (requested.entrySet().stream().filter(e -> e.getValue() > 1.0e-4)
				.mapToDouble(e -> credit.getOrDefault(e.getKey(), 0.0)).sum() < 1.0) return held;
		var best = requested.entrySet().stream().filter(e -> e.getValue() > 1.0e-4)
				.max(Comparator.comparingDouble(e -> credit.getOrDefault(e.getKey(), 0.0))).orElse(null);
		if (best == null) return held;
		// The first step counts toward the minimum, so minimum - 1 more steps remain.
		held = best.getKey(); remaining = Math.max(0, minimum - 1); credit.merge(held, -1.0, Double::sum);
		return held;
	}
}
