/*
 * Keeps a short, time-ordered history of position and velocity snapshots and rebuilds a position
 * for any query time. accept adds snapshots and trims the history to 24. Every change, and every
 * switch to a new bracketing pair, bumps a generation counter that voids the cached pair, the
 * coefficients and the memoised answers. Times inside the history are interpolated with a cubic
 * Hermite curve between the two bracketing samples. Normal mode uses slope-limited tangents and
 * orbital mode uses the raw velocities. Times outside the history are extrapolated linearly for a
 * bounded span, and optional counters, enabled by two system properties, record cache reuse.
 */
package com.obrolio.stellarascent.universe;

import com.obrolio.stellarascent.StellarAscent;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.phys.Vec3;

public final class SnapshotTrajectory {
    /**
     * This is read once at class load and is final, so when either property is false every probe
     * branch is skipped and performance stays null.
     */
    private static final boolean PERFORMANCE = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeClientPerformance");

    private static final class PerformanceProbe {
        final LongAdder normalQueries = new LongAdder();
        final LongAdder orbitalQueries = new LongAdder();
        final LongAdder normalHits = new LongAdder();
        final LongAdder orbitalHits = new LongAdder();
        final LongAdder bracketBuilds = new LongAdder();
        final LongAdder bracketHits = new LongAdder();
    }

    /**
     * The field is volatile so that a probe swapped in by resetPerformanceProbe is seen by later
     * queries; it is null whenever the properties are off.
     */
    private static volatile PerformanceProbe performance = PERFORMANCE ? new PerformanceProbe() : null;

    private record Sample(double time, Vec3 position, Vec3 velocity) {}
    private record Axis(double delta, double m0, double m1) {}
    /**
     * Holds one sample pair's per-axis terms: the position change and both tangents expressed as
     * multiples of the secant slope.
     */
    private record NormalBracket(Sample previous, Sample next, Axis x, Axis y, Axis z) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    /**
     * The last pair found to bracket a query, which lets repeated queries in the same span skip
     * the scan.
     */
    private Sample intervalStart;
    private Sample intervalEnd;
    private NormalBracket normalBracket;
    private Vec3 normalResult;
    private Vec3 orbitalResult;
    private long normalTime;
    private long normalRate;
    private long normalCursor;
    private long orbitalTime;
    private long orbitalRate;
    private long orbitalCursor;
    /**
     * Memo keys saved under an older cursor value stop matching, so a stale answer is never
     * returned after accept or after a bracket switch.
     */
    private long cursor;

    private void invalidate() {
        intervalEnd = null;
        intervalStart = null;
        normalBracket = null;
        orbitalResult = null;
        normalResult = null;
        cursor++;
    }

    public void reset() {
        samples.clear();
        invalidate();
    }

    public void accept(Vec3 position, Vec3 velocity, double time) {
        // Out-of-order snapshots are dropped, and one at the same time as the newest replaces it,
        // so the history never holds two equal times.
        if (!samples.isEmpty() && time < samples.getLast().time) return;
        if (!samples.isEmpty() && time == samples.getLast().time) samples.removeLast();
        invalidate();
        samples.addLast(new Sample(time, position, velocity));
        while (samples.size() > 24) samples.removeFirst();
    }

    public Vec3 sample(double time) { return sample(time, 1.0); }
    public Vec3 sample(double time, double timeScale) { return sample(time, timeScale, false); }
    public Vec3 orbitalSample(double time, double timeScale) { return sample(time, timeScale, true); }

    private Vec3 sample(double time, double timeScale, boolean orbital) {
        var probe = PERFORMANCE ? performance : null;
        if (probe != null) (orbital ? probe.orbitalQueries : probe.normalQueries).increment();
        // Raw bits make the memo key exact: 0.0 and -0.0 differ, and a NaN can match a NaN with
        // the same bits, which == would never allow.
        long timeBits = Double.doubleToRawLongBits(time);
        long rateBits = Double.doubleToRawLongBits(timeScale);
        Vec3 memo = orbital ? orbitalResult : normalResult;
        if (memo != null && timeBits == (orbital ? orbitalTime : normalTime)
                && rateBits == (orbital ? orbitalRate : normalRate)
                && cursor == (orbital ? orbitalCursor : normalCursor)) {
            if (probe != null) (orbital ? probe.orbitalHits : probe.normalHits).increment();
            return memo;
        }
        // The uncached path may bump cursor when it picks a new pair, so the key is stored with
        // the cursor value read afterwards.
        Vec3 result = sampleUncached(time, timeScale, orbital, probe);
        if (orbital) {
            orbitalTime = timeBits; orbitalRate = rateBits; orbitalCursor = cursor; orbitalResult = result;
        } else {
            normalTime = timeBits; normalRate = rateBits; normalCursor = cursor; normalResult = result;
        }
        return result;
    }

    private Vec3 sampleUncached(double time, double timeScale, boolean orbital, PerformanceProbe probe) {
        // Non-finite rates and rates below 1 become 1; the rate only widens the extrapolation
        // limits below.
        double scale = Double.isFinite(timeScale) ? Math.max(1.0, timeScale) : 1.0;
        if (samples.isEmpty()) return Vec3.ZERO;
        Sample previous = samples.getFirst();
        if (time <= previous.time) {
            // Before the first sample, the position steps back along that sample's velocity by at
            // most 0.5 × scale seconds; a query exactly at the first time returns its position.
            return previous.position.add(previous.velocity.scale(Math.clamp(time - previous.time, -0.5 * scale, 0.0)));
        }
        Sample tail = samples.getLast();
        if (time > tail.time) {
            // Past the newest sample, the position moves forward by at most 0.15 × scale seconds:
            // with a tail time of 10 and a scale of 1, a query at 10.5 moves only 0.15 s along the
            // tail velocity.
            return tail.position.add(tail.velocity.scale(Math.clamp(time - tail.time, 0.0, 0.15 * scale)));
        }
        // The cached span is half-open, (start, end], matching the scan below, so a boundary time
        // belongs to the earlier pair.
        if (intervalStart != null && time > intervalStart.time && time <= intervalEnd.time) {
            return interpolate(intervalStart, intervalEnd, time, orbital, probe);
        }
        for (Sample next : samples) {
            // Equal times are skipped because they would give a zero duration in interpolate; the
            // first iteration always skips the first sample against itself.
            if (next.time <= previous.time) continue;
            if (time <= next.time) {
                // A new pair voids the memos of both modes, not only the memo of the mode being
                // computed.
                if (intervalStart != previous || intervalEnd != next) cursor++;
                intervalStart = previous;
                intervalEnd = next;
                return interpolate(previous, next, time, orbital, probe);
            }
            previous = next;
        }
        return previous.position.add(previous.velocity.scale(Math.clamp(time - previous.time, 0.0, 0.15 * scale)));
    }

    private Vec3 interpolate(Sample previous, Sample next, double time, boolean orbital, PerformanceProbe probe) {
        double duration = next.time - previous.time;
        double t = (time - previous.time) / duration;
        if (!orbital) {
            NormalBracket bracket = normalBracket;
            if (bracket != null && bracket.previous == previous && bracket.next == next) {
                if (probe != null) probe.bracketHits.increment();
            } else {
                normalBracket = bracket = new NormalBracket(previous, next,
                        coefficients(previous.position.x, next.position.x, previous.velocity.x,
                                next.velocity.x, duration),
                        coefficients(previous.position.y, next.position.y, previous.velocity.y,
                                next.velocity.y, duration),
                        coefficients(previous.position.z, next.position.z, previous.velocity.z,
                                next.velocity.z, duration));
                if (probe != null) probe.bracketBuilds.increment();
            }
            return new Vec3(normalAxis(previous.position.x, bracket.x, t),
                    normalAxis(previous.position.y, bracket.y, t),
                    normalAxis(previous.position.z, bracket.z, t));
        }
        return new Vec3(
                axis(previous.position.x, next.position.x, previous.velocity.x, next.velocity.x,
                        duration, t, orbital),
                axis(previous.position.y, next.position.y, previous.velocity.y, next.velocity.y,
                        duration, t, orbital),
                axis(previous.position.z, next.position.z, previous.velocity.z, next.velocity.z,
                        duration, t, orbital));
    }

    /**
     * Tangents are rescaled into units of the secant slope. They are floored at 0, so a velocity
     * against the direction of travel flattens the curve instead of reversing it, and they are
     * limited to a circle of radius 3, which keeps each axis monotone between the samples.
     * Example: a delta of 10 over a duration of 2 gives a slope of 5. Velocities of 20 and 10 give
     * 4, clamped to 3, and 2. Their hypot is 3.61, so both scale by 0.83, to 2.50 and 1.66.
     */
    private static Axis coefficients(double start, double end,
            double startVelocity, double endVelocity, double duration) {
        double delta = end - start;
        // A flat axis stays at start, which also avoids dividing by a zero slope.
        if (delta == 0.0) return new Axis(delta, 0, 0);
        double slope = delta / duration;
        double m0 = Math.clamp(startVelocity / slope, 0, 3.0);
        double m1 = Math.clamp(endVelocity / slope, 0, 3.0);
        double norm = Math.hypot(m0, m1);
        if (norm > 3.0) {
            m0 *= 3.0 / norm;
            m1 *= 3.0 / norm;
        }
        return new Axis(delta, m0, m1);
    }

    /**
     * This is the Hermite basis written around start: the -2t³+3t² term moves the full delta, and
     * m0 and m1 scale the tangent terms in delta units, so t = 1 lands exactly on start + delta.
     */
    private static double normalAxis(double start, Axis axis, double t) {
        double delta = axis.delta;
        if (delta == 0.0) return start;
        double m0 = axis.m0, m1 = axis.m1;
        double t2 = t * t, t3 = t2 * t;
        return start + delta * (-2.0 * t3 + 3.0 * t2 + (t3 - 2.0 * t2 + t) * m0 + (t3 - t2) * m1);
    }

    private static double axis(double start, double end, double startVelocity,
            double endVelocity, double duration, double t, boolean orbital) {
        if (orbital) {
            // This is a plain cubic Hermite with tangents of velocity × duration; with m0 = m1 = 1
            // it gives the same value as normalAxis.
            double t2 = t * t, t3 = t2 * t;
            return start + (end - start) * (-2.0 * t3 + 3.0 * t2)
                    + duration * (startVelocity * (t3 - 2.0 * t2 + t) + endVelocity * (t3 - t2));
        }
        double delta = end - start;
        if (delta == 0.0) return start;
        double slope = delta / duration;
        double m0 = Math.clamp(startVelocity / slope, 0, 3.0);
        double m1 = Math.clamp(endVelocity / slope, 0, 3.0);
        double norm = Math.hypot(m0, m1);
        if (norm > 3.0) {
            m0 *= 3.0 / norm;
            m1 *= 3.0 / norm;
        }
        double t2 = t * t, t3 = t2 * t;
        return start + delta * (-2.0 * t3 + 3.0 * t2 + (t3 - 2.0 * t2 + t) * m0 + (t3 - t2) * m1);
    }

    public static void resetPerformanceProbe() { if (PERFORMANCE) performance = new PerformanceProbe(); }
    public static void reportPerformanceProbe(int frames) {
        var probe = PERFORMANCE ? performance : null;
        if (probe == null) return;
        StellarAscent.LOGGER.info(
                "TRAJECTORY EXACT REUSE: frames={} normalQueries={} normalMemoHits={} orbitalQueries={} orbitalMemoHits={} normalBracketBuilds={} normalBracketHits={}; raw time/rate and cursor keys, two results and one normal bracket per trajectory",
                frames, probe.normalQueries.sum(), probe.normalHits.sum(), probe.orbitalQueries.sum(),
                probe.orbitalHits.sum(), probe.bracketBuilds.sum(), probe.bracketHits.sum());
    }
}
