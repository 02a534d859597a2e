/*
 * Reports spawn as settled once readiness holds for three consecutive ticks with the same player
 * and session. It also gives a fade-out alpha curve.
 */
package com.obrolio.stellarascent.client;

import java.util.Objects;

final class SpawnReadiness {
    private Object owner;
    private Object frame;
    private long lastTick = Long.MIN_VALUE;
    private int settled;

    boolean sample(boolean ready, Object player, Object session, long tick) {
        // Player is matched by identity, session by equals.
        if (!ready || owner != player || !Objects.equals(frame, session)) {
            // Restart the settle window whenever readiness drops or the player or session changes.
            owner = player;
            frame = session;
            lastTick = Long.MIN_VALUE;
            settled = 0;
            if (!ready) return false;
        }
        if (lastTick != tick) {
            // A skipped tick restarts the count at 1, and repeated calls within one tick count
            // once.
            settled = lastTick == tick - 1L ? settled + 1 : 1;
            lastTick = tick;
        }
        return settled >= 3;
    }

    static int fadeAlpha(double seconds) {
        double t = Math.clamp(seconds / 0.18, 0.0, 1.0);
        // Smoothstep over 0.18 s: alpha is 255 at 0, 128 at 0.09 and 0 from 0.18 on.
        return (int) Math.round(255.0 * (1.0 - t * t * (3.0 - 2.0 * t)));
    }
}
