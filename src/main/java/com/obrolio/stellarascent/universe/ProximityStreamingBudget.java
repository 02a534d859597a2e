/*
 * Decides which bodies to stream in and which to release, given each body's surface distance,
 * whether it is occupied, and the current resident set. Residents stay while nearer than exit, but
 * new bodies join only inside the smaller enter distance, which gives hysteresis. Bodies are kept
 * up to maximum, nearest first; occupied ones are kept even past that cap.
 */
package com.obrolio.stellarascent.universe;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Pure eviction policy with deterministic hysteresis and a residence limit. */
public final class ProximityStreamingBudget {
    public record Candidate(long id, double surfaceDistance, boolean occupied) {
        public Candidate { if (!Double.isFinite(surfaceDistance) || surfaceDistance < 0)
            throw new IllegalArgumentException("Invalid distance"); }
    }
    public record Decision(List<Long> request, List<Long> release) {
        public Decision { request=List.copyOf(request); release=List.copyOf(release); } }

    private final double enter, exit; private final int maximum;
    public ProximityStreamingBudget(double enter, double exit, int maximum) {
        if (!Double.isFinite(enter) || !Double.isFinite(exit) || enter<=0 || exit<=enter ||
            maximum<1) throw new IllegalArgumentException("Invalid streaming budget");
        this.enter=enter; this.exit=exit; this.maximum=maximum;
    }

    public Decision plan(List<Candidate> candidates, Set<Long> resident) {
        if (candidates.stream().map(Candidate::id).distinct().count() != candidates.size())
            throw new IllegalArgumentException("Duplicate body IDs");
        LinkedHashSet<Long> keep=new LinkedHashSet<>();
        // Occupied bodies go in first and bypass the cap.
        for (Candidate c:candidates) if (c.occupied) keep.add(c.id);
        // A LinkedHashSet ignores ids already kept. With maximum 3, two occupied bodies, and
        // residents at 5 and 8, only the one at 5 stays.
        candidates.stream().filter(c->resident.contains(c.id) && c.surfaceDistance<exit)
            .sorted(Comparator.comparingDouble(Candidate::surfaceDistance))
            .forEach(c->{ if (keep.size()<maximum) keep.add(c.id); });
        candidates.stream().filter(c->c.surfaceDistance<enter)
            .sorted(Comparator.comparingDouble(Candidate::surfaceDistance))
            .forEach(c->{ if (keep.size()<maximum) keep.add(c.id); });
        // request keeps insertion order. release is sorted by id and also holds residents absent
        // from candidates.
        return new Decision(keep.stream().filter(id->!resident.contains(id)).toList(),
            resident.stream().filter(id->!keep.contains(id)).sorted().toList());
    }
}
