/*
 * Converts impact events on the body the camera is on into a short camera shake of yaw, pitch and
 * roll. context resets state when the world, place or body changes. snapshot and live feed in
 * events, and each event Key is remembered so it can start motion only once. sample adds up the
 * decaying impulses that are still active and caps the result. The active list and the remembered
 * keys each have a fixed size limit.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.ImpactTarget;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Camera rumble from impacts on the current body, with each event counted only once. */
final class ImpactRumble {
    /**
     * When the list is full, the oldest impulse is dropped to make room for the new one.
     */
    static final int MAX_ACTIVE = 8;
    /**
     * Keys are evicted oldest-first in insertion order once more than 256 are held.
     */
    static final int MAX_SEEN = 256;
    /**
     * Cap on the largest absolute angle returned by sample; every axis is scaled together to stay
     * within it.
     */
    static final double MAX_DEGREES = 1.25;

    record Key(int domain, long id, long x, long y, long z) {
        static Key cosmic(long id) { return new Key(0, id, 0, 0, 0); }
    }

    record Event(Key key, double born, ImpactTarget a, ImpactTarget b,
                 double distance, double radius, double energy) {}

    record Angles(double yaw, double pitch, double roll) {
        static final Angles ZERO = new Angles(0, 0, 0);
    }

    private record Impulse(long seed, double began, double duration, double strength) {}

    private final ArrayList<Impulse> active = new ArrayList<>();
    private final LinkedHashSet<Key> seen = new LinkedHashSet<>();
    /**
     * world is compared by identity and place by equals.
     */
    private Object world, place;
    private ImpactTarget body = ImpactTarget.UNKNOWN;
    private int snapshotSystem = -1;
    private long snapshotTick = Long.MIN_VALUE;
    private double snapshotTime;

    void context(Object world, Object place, ImpactTarget body) {
        // A new world discards everything, including remembered keys.
        if (this.world != world) {
            reset();
            this.world = world;
        }
        // A change of place or body stops motion and drops the snapshot baseline, but keeps
        // remembered keys so earlier events cannot replay.
        if (!Objects.equals(this.place, place) || !this.body.equals(body)) {
            active.clear();
            this.place = place;
            this.body = body;
            snapshotSystem = -1;
            snapshotTick = Long.MIN_VALUE;
        }
    }

    void reset() {
        place = null;
        world = null;
        body = ImpactTarget.UNKNOWN;
        seen.clear();
        active.clear();
        snapshotSystem = -1;
        snapshotTick = Long.MIN_VALUE;
        snapshotTime = 0;
    }

    /** Establishes the prior simulation baseline without conjuring impacts from events older than it. */
    void snapshot(int system, long tick, double time, List<Event> events, double now,
                  boolean presentable) {
        if (!Double.isFinite(time) || !Double.isFinite(now)) return;
        // A snapshot from the same system that goes back in tick or time is ignored entirely, and
        // none of its keys are remembered.
        if (system == snapshotSystem && (tick < snapshotTick || time < snapshotTime)) return;
        // Motion starts only when a baseline already exists for this system. The first snapshot,
        // or one after a system change, just records keys. Qualifying events were born between the
        // previous and the current snapshot time, with a 1e-6 tolerance.
        boolean fresh = snapshotSystem == system && tick >= snapshotTick && time >= snapshotTime;
        for (Event event : events) {
            boolean first = remember(event.key);
            if (first && fresh && Double.isFinite(event.born)
                    && event.born >= snapshotTime - 1.0e-6
                    && event.born <= time + 1.0e-6 && presentable) {
                add(event, now);
            }
        }
        snapshotSystem = system;
        snapshotTick = tick;
        snapshotTime = time;
    }

    /** Starts motion for a live event the first time it is seen. */
    void live(Event event, double now, boolean presentable) {
        if (remember(event.key) && presentable) add(event, now);
    }

    private boolean remember(Key key) {
        boolean first = seen.add(key);
        while (seen.size() > MAX_SEEN) seen.removeFirst();
        return first;
    }

    private void add(Event event, double now) {
        // Only events that hit the current known body and carry finite values count, with distance
        // and energy nonnegative and radius positive.
        if (!body.known() || (!body.equals(event.a) && !body.equals(event.b))
                || !Double.isFinite(now) || !finiteNonnegative(event.distance)
                || !Double.isFinite(event.radius) || event.radius <= 0
                || !finiteNonnegative(event.energy)) return;
        // For energy 0 and radius 1: severity = 0.18 + 0 + 0.035 = 0.215, range 18 clamps to 48,
        // and distance 24 gives attenuation 0.5. Strength is then 0.215 × 0.25 ≈ 0.054 and
        // duration is 0.65 + 0.215 × 1.15 ≈ 0.90.
        double severity = Math.clamp(0.18 + Math.log1p(event.energy) * 0.025
                + Math.cbrt(event.radius) * 0.035, 0.18, 1.0);
        double range = Math.clamp(event.radius * 18.0, 48.0, 16_384.0);
        double attenuation = Math.max(0, 1 - event.distance / range);
        double strength = severity * attenuation * attenuation;
        if (strength < .002) return;
        if (active.size() == MAX_ACTIVE) active.removeFirst();
        // The seed combines the key's id, x and rotated z, and sets each impulse's oscillation
        // phase.
        active.add(new Impulse(event.key.id ^ event.key.x ^ Long.rotateLeft(event.key.z, 17),
                now, .65 + severity * 1.15, strength));
    }

    void clearMotion() { active.clear(); }
    int activeCount() { return active.size(); }
    int seenCount() { return seen.size(); }

    Angles sample(double now, double accessibility) {
        if (!Double.isFinite(now)) return Angles.ZERO;
        // Drops impulses that have expired or that start after now, for example after the clock
        // goes backwards. Pruning happens even when accessibility turns the output off.
        active.removeIf(impulse -> now < impulse.began
                || now - impulse.began >= impulse.duration);
        if (!Double.isFinite(accessibility) || accessibility <= 0) return Angles.ZERO;
        double yaw = 0, pitch = 0, roll = 0;
        for (Impulse i : active) {
            double age = now - i.began;
            double u = age / i.duration;
            // A smoothstep rise over 0.065 time units is followed by a quadratic fade that reaches
            // zero at the impulse's duration.
            double attack = Math.clamp(age / .065, 0, 1);
            attack = attack * attack * (3 - 2 * attack);
            double envelope = attack * (1 - u) * (1 - u) * i.strength;
            // The phase comes from the low 16 bits of the folded seed, mapped onto 0 to 2π.
            double phase = ((i.seed ^ (i.seed >>> 32)) & 0xffffL) * (Math.PI / 32_768.0);
            yaw += envelope * (Math.sin(age * 36 + phase)
                    + .3 * Math.sin(age * 61 + phase * .7)) * .28;
            pitch += envelope * (Math.sin(age * 43 + phase * 1.3)
                    + .25 * Math.sin(age * 71 + phase)) * .55;
            roll += envelope * (Math.sin(age * 29 + phase * .9)
                    + .2 * Math.sin(age * 53 + phase)) * 1.25;
        }
        // Accessibility scales the output by at most 1. A further uniform scale brings the largest
        // axis down to MAX_DEGREES while keeping the ratio between axes.
        double scale = Math.min(1, accessibility);
        double peak = Math.max(Math.abs(yaw), Math.max(Math.abs(pitch), Math.abs(roll)));
        if (peak > MAX_DEGREES) scale *= MAX_DEGREES / peak;
        return new Angles(yaw * scale, pitch * scale, roll * scale);
    }

    private static boolean finiteNonnegative(double value) {
        return Double.isFinite(value) && value >= 0;
    }
}
