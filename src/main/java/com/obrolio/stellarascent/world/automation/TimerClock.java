/*
 * Delays a boolean signal by game ticks. Changes and pulses are queued as edges holding ticks
 * remaining, and tick() subtracts the elapsed time from every edge, moving each edge that reaches
 * zero into output in queue order. Every queued edge has a remaining count above the one before
 * it, and start, input and restore all keep that order. A lastTick of Long.MIN_VALUE marks a clock
 * that has not yet been synchronised to a tick.
 */
package com.obrolio.stellarascent.world.automation;

import java.util.ArrayDeque;
import java.util.List;

public final class TimerClock {
    public record Edge(long remaining, boolean value) {}

    private final ArrayDeque<Edge> pending = new ArrayDeque<>();
    private long lastTick = Long.MIN_VALUE;
    private boolean output;
    private boolean powered;

    public boolean running() {
        return !pending.isEmpty();
    }

    public boolean output() {
        return output;
    }

    public long remaining() {
        return pending.isEmpty() ? 0 : pending.getFirst().remaining();
    }

    public boolean powered() {
        return powered;
    }

    public long lastTick() {
        return lastTick;
    }

    public List<Edge> edges() {
        return List.copyOf(pending);
    }

    private static void valid(long delay) {
        // Delays below 20 ticks are rejected; the cap of half Long.MAX_VALUE keeps delay + 10 in
        // start within long range.
        if (delay < 20 || delay > Long.MAX_VALUE >> 1) {
            throw new IllegalArgumentException("Invalid repeater delay");
        }
    }

    public void start(long delay, long tick) {
        valid(delay);
        reset();
        lastTick = tick;
        // A pulse: output turns on after delay ticks and turns off again 10 ticks later.
        pending.add(new Edge(delay, true));
        pending.add(new Edge(delay + 10, false));
    }

    public void reset() {
        pending.clear();
        lastTick = Long.MIN_VALUE;
        output = false;
        powered = false;
    }

    public void input(boolean value, long delay, long tick) {
        valid(delay);
        tick(tick);
        // Only a change of level is queued; repeating the current input level adds no edge.
        if (value == powered) {
            return;
        }
        powered = value;
        // Caps the queue at 4096 by dropping the newest edge before this one is added.
        if (pending.size() >= 4096) {
            pending.removeLast();
        }
        // Keeps edges strictly ordered: delay 20 with a last edge at 25 schedules this edge at 26,
        // so it never fires with or before an older edge.
        long remaining = pending.isEmpty() ? delay :
                Math.max(delay, pending.getLast().remaining() + 1);
        pending.add(new Edge(remaining, value));
    }

    public void tick(long tick) {
        // The first call after reset, or a clock that moved backwards, only resynchronises, and no
        // time is counted.
        if (lastTick == Long.MIN_VALUE || tick < lastTick) {
            lastTick = tick;
            return;
        }
        long passed = tick - lastTick;
        lastTick = tick;
        if (passed == 0 || pending.isEmpty()) {
            return;
        }
        // Records are immutable, so the queue is rebuilt with shortened counts, floored at 0.
        var shifted = new ArrayDeque<Edge>();
        for (Edge edge : pending) {
            shifted.add(new Edge(Math.max(0, edge.remaining() - passed), edge.value()));
        }
        pending.clear();
        pending.addAll(shifted);
        // Due edges fire in order and the last one sets output: edges at 5 and 12 with 15 ticks
        // passed both fire, and output ends with the second edge's value.
        while (!pending.isEmpty() && pending.getFirst().remaining() == 0) {
            output = pending.removeFirst().value();
        }
    }

    public void restore(List<Edge> edges, long tick, boolean outputValue, boolean inputValue) {
        pending.clear();
        long previous = -1;
        for (Edge edge : edges) {
            if (pending.size() >= 4096) {
                break;
            }
            // Saved counts are clamped into range and forced at least one above the previous
            // count, so saved counts [5, 5, 3] become [5, 6, 7].
            long remaining = Math.max(previous + 1,
                    Math.clamp(edge.remaining(), 0L, 4611686018427391999L));
            pending.add(new Edge(remaining, edge.value()));
            previous = remaining;
        }
        // Output and input levels are taken as saved, and counting resumes from the given tick.
        lastTick = tick;
        output = outputValue;
        powered = inputValue;
    }
}
