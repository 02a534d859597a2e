/*
 * Maps ticks to clock time using up to 128 ordered (tick, time, rate) samples. sample finds the
 * pair that brackets the tick and blends them with a cubic Hermite curve whose tangents come from
 * the neighbouring samples. Before the first sample it extrapolates at most 0.5 ticks back; past
 * the last it extrapolates at most 0.15 ticks forward. Returned values never decrease and never go
 * below zero until reset.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayDeque;
import java.util.Iterator;

/** Maps ticks to simulation time by Hermite interpolation over received clock samples. */
public final class SimulationTimeline {
    private record Sample(double tick, double time, double rate) {}
    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private double last = Double.NEGATIVE_INFINITY;
    private double sampledTick = Double.NaN;

    public void accept(double tick, double time, double rate) {
        if (!Double.isFinite(tick + time + rate) || rate <= 0) throw new IllegalArgumentException("Clock sample");
        Sample tail = samples.peekLast();
        if (tail != null && (tick < tail.tick || time < tail.time)) return;
        // A repeated tick replaces the stored sample instead of adding a zero-length span.
        if (tail != null && tick == tail.tick) samples.removeLast();
        samples.addLast(new Sample(tick, time, rate));
        while (samples.size() > 128) samples.removeFirst();
        sampledTick = Double.NaN;
    }

    public double sample(double tick) {
        if (samples.isEmpty()) return 0;
        if (tick == sampledTick) return last;
        Sample previous = samples.getFirst();
        Sample next = previous; Sample impulse = null; Sample note = null;
        Iterator<Sample> iterator = samples.iterator();
        while (iterator.hasNext()) {
            Sample sample = iterator.next();
            next = sample;
            // Stops at the first sample at or past the tick. previous is the sample before it,
            // impulse the one before that, and note the one after next.
            if (sample.tick >= tick) { if (iterator.hasNext()) note = iterator.next(); break; }
            impulse = previous;
            previous = sample;
        }
        double value;
        if (tick < previous.tick) value = previous.time + Math.max(-.5, tick - previous.tick) * previous.rate;
        else if (tick >= next.tick) value = next.time + Math.min(0.15, tick - next.tick) * next.rate;
        else {
            double span = next.tick - previous.tick;
            double secant = (next.time - previous.time) / span;
            double t = (tick - previous.tick) / span;
            // After a single loop step both variables hold the first sample, so there is no
            // earlier neighbour and the secant is used.
            double before = impulse != null && impulse != previous ? tangent(impulse, previous, next) : secant;
            double after = note == null ? secant : tangent(previous, next, note);
            double t2 = t * t, t3 = t2 * t;
            // At t = 0.5 this gives the midpoint plus span·0.125·(before − after), which is
            // exactly the midpoint when both tangents are equal.
            value = previous.time + (next.time - previous.time) * (-2 * t3 + 3 * t2) + span * (before * (t3 - 2 * t2 + t) + after * (t3 - t2));
        }
        while (samples.size() > 3 && samples.getFirst() != (impulse == null ? previous : impulse)) samples.removeFirst();
        sampledTick = tick;
        // The returned clock never rewinds and never goes below zero.
        last = Math.max(last, Math.max(0, value));
        return last;
    }

    private static double tangent(Sample before, Sample center, Sample after) {
        double dt0 = center.tick - before.tick, dt1 = after.tick - center.tick;
        double slope0 = (center.time - before.time) / dt0, slope1 = (after.time - center.time) / dt1;
        // Returns the weighted harmonic mean of the two slopes, which lies between them; the
        // tangent is flat if either slope is not increasing.
        if (slope0 <= 0 || slope1 <= 0) return 0;
        double w0 = 2 * dt1 + dt0, w1 = dt1 + 2 * dt0;
        return (w0 + w1) / (w0 / slope0 + w1 / slope1);
    }

    public void reset() {
        samples.clear(); last = Double.NEGATIVE_INFINITY; sampledTick = Double.NaN;
    }
}
