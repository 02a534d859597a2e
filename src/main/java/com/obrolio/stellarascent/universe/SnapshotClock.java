package com.obrolio.stellarascent.universe;

import java.util.ArrayDeque;

/** Smooths server time stamps into a buffered playback clock. */
public final class SnapshotClock {
    public static final double BUFFER_SECONDS = 0.3;
    private record Stamp(double server, double local) {}
    private final ArrayDeque<Stamp> history = new ArrayDeque<>();
    private double lastLocal, lastServer = Double.NEGATIVE_INFINITY, arrival, playhead;
    private double rate = 1, speed = 1, buffer = BUFFER_SECONDS, targetBuffer = BUFFER_SECONDS;
    private boolean initialized;

    public void reset() { initialized = false; lastServer = Double.NEGATIVE_INFINITY; history.clear(); speed = 1; rate = 1; targetBuffer = BUFFER_SECONDS; buffer = targetBuffer; }

    /** Restarts playback one buffer behind the latest server time. */
    public void beginPlayback(double localSeconds) {
        if (!initialized || !Double.isFinite(localSeconds)) return;
        targetBuffer = BUFFER_SECONDS;
        buffer = targetBuffer;
        playhead = lastServer - buffer;
        arrival = localSeconds;
        lastLocal = localSeconds;
        speed = 1; rate = 1;
        history.clear();
        history.addLast(new Stamp(lastServer, localSeconds));
    }

    public void receive(double serverSeconds, double localSeconds) { receive(serverSeconds, localSeconds, 1); }

    public void receive(double serverSeconds, double localSeconds, double simulationRate) {
        // Out-of-order or duplicate server times are ignored.
        if (!Double.isFinite(serverSeconds) || !Double.isFinite(localSeconds) || serverSeconds <= lastServer) return;
        targetBuffer = BUFFER_SECONDS;
        // The first packet starts playback one buffer behind it.
        if (!initialized) { buffer = targetBuffer; playhead = serverSeconds - buffer; lastLocal = localSeconds; initialized = true; }
        else sample(localSeconds);
        // A long gap between packets is not jitter to be interpolated away.
        if (localSeconds - arrival > 2) history.clear();
        history.addLast(new Stamp(serverSeconds, localSeconds));
        while (history.size() > 2 && localSeconds - history.getFirst().local > 3) history.removeFirst();
        Stamp oldest = history.getFirst();
        double elapsed = localSeconds - oldest.local;
        if (elapsed >= 1) {
            // Measured rate is limited to 0.025 to 1.05 server seconds per local second.
            double measured = Math.clamp((serverSeconds - oldest.server) / elapsed, 0.025, 1.05);
            // Large rate changes are adopted at once; small ones are eased in.
            rate = Math.abs(measured - rate) > .2 ? measured
                    : rate + (measured - rate) * -Math.expm1(-Math.max(.001, localSeconds - arrival) / .75);
        }
        lastServer = serverSeconds; arrival = localSeconds;
    }

    /** Never extrapolates past the newest server time; waits for packets when it gets there. */
    public double sample(double localSeconds) {
        if (!initialized) return 0;
        if (!Double.isFinite(localSeconds) || localSeconds <= lastLocal) return playhead;
        // After a pause of over half a second only the last half second is simulated.
        double time = Math.max(lastLocal, localSeconds - .5);
        while (time < localSeconds) {
            // Steps of at most 1/120 s keep the exponential smoothing stable regardless of frame
            // time.
            double dt = Math.min(1 / 120d, localSeconds - time);
            time += dt;
            buffer += (targetBuffer - buffer) * -Math.expm1(-dt / .18);
            // Target position one buffer behind the newest server time.
            double interpolation = lastServer + Math.min(Math.max(0, time - arrival) * rate, buffer) - buffer;
            // Proportional catch-up toward the target, never negative and at most 10 percent plus
            // 0.05 above the rate.
            double desired = Math.clamp(rate + (interpolation - playhead) * .25, 0, rate * 1.1 + .05);
            // Slow down when approaching the newest server time.
            desired = Math.min(desired, Math.max(0, lastServer - playhead) / .04);
            speed += (desired - speed) * -Math.expm1(-dt / .12);
            // The playhead never moves backward and never passes the newest server time.
            playhead = Math.min(lastServer, playhead + Math.max(0, speed) * dt);
        }
        lastLocal = localSeconds;
        return playhead;
    }
}
