/*
 * Spreads typewriter keys from the frequencies they drive directly across relays, each copying its
 * input frequencies' keys onto its output frequency one step deeper. trace returns, per frequency,
 * the keys reaching it and, per key, its largest shortest depth over all frequencies.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Propagates keys across redstone-link relays, tracking the relay depth of each key. */
public final class PilotRelays {
    private PilotRelays() {}
    public record Relay(Object output, Set<Object> inputs) {}
    public record Reach(Map<Object, Set<Integer>> keys, Map<Integer, Integer> delay) {}

    public static Reach trace(Map<Object, Set<Integer>> direct, List<Relay> relays) {
        Map<Object, Map<Integer, Integer>> delayed = new HashMap<>();
        direct.forEach((frequency, keys) -> {
            Map<Integer, Integer> values = delayed.computeIfAbsent(frequency, ignored -> new HashMap<>());
            for (int key : keys) values.put(key, 0);
        });
        // Bellman-Ford's path bound makes feedback bounded and deterministic.
        for (int pass = 0; pass <= relays.size(); pass++) {
            boolean changed = false;
            for (Relay relay : relays) {
                Map<Integer, Integer> output = delayed.computeIfAbsent(relay.output(), ignored -> new HashMap<>());
                for (Object input : relay.inputs()) {
                    // Entries are copied first because a relay whose output is also an input
                    // writes into the map being read.
                    for (var entry : new ArrayList<>(delayed.getOrDefault(input, Map.of()).entrySet())) {
                        int delay = entry.getValue() + 1;
                        // Only a shorter depth replaces the stored one: K on F1 at 0 with relays
                        // F1 to F2 and F2 to F3 gives F2 depth 1 and F3 depth 2, so K's delay is
                        // 2, and a loop back to F2 changes nothing.
                        if (delay < output.getOrDefault(entry.getKey(), Integer.MAX_VALUE)) {
                            output.put(entry.getKey(), delay);
                            changed = true;
                        }
                    }
                }
            }
            if (!changed) break;
        }
        Map<Object, Set<Integer>> keys = new HashMap<>();
        Map<Integer, Integer> delay = new HashMap<>();
        delayed.forEach((frequency, values) -> {
            keys.put(frequency, Set.copyOf(values.keySet()));
            values.forEach((key, value) -> delay.merge(key, value, Math::max));
        });
        return new Reach(Map.copyOf(keys), Map.copyOf(delay));
    }
}
