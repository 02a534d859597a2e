/*
 * Measures a cabin's non-gravitational acceleration as the velocity change left over after the
 * change free fall would cause. step accumulates gravity over time, sample averages since the last
 * sample, and rebase rotates the stored vectors. All public methods are synchronized, and
 * non-finite data clears the state.
 */
package com.obrolio.stellarascent.physics;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Converts cabin velocity samples into non-gravitational acceleration. */
public final class CabinForceSample {
    private final Vector3d start = new Vector3d();
    private final Vector3d freeFall = new Vector3d();
    /**
     * This starts at zero, so sample returns zero before any step. After a reset it is null, and
     * sample returns null until new steps arrive.
     */
    private Vector3d last = new Vector3d();
    private double elapsed;

    public synchronized void step(Vector3dc velocity, Vector3dc absoluteGravity, double seconds) {
        if (!velocity.isFinite() || !absoluteGravity.isFinite() || !Double.isFinite(seconds) ||
                seconds < 1e-9) {
            reset();
            return;
        }
        // The first step after a reset or a sample fixes the starting velocity.
        if (elapsed == 0) start.set(velocity);
        freeFall.fma(seconds, absoluteGravity);
        elapsed += seconds;
        if (!freeFall.isFinite() || !Double.isFinite(elapsed)) reset();
    }

    public synchronized Vector3d sample(Vector3dc velocity) {
        if (!velocity.isFinite()) {
            reset();
            return null;
        }

        // Without new steps since the last sample, the previous value is returned again.
        if (elapsed > 0) {
            // The average is (v - v_start - ∫g dt) / elapsed. A cabin resting for 1 s under g =
            // (0,-9.8,0) gives (0,9.8,0), while true free fall gives zero.
            last = new Vector3d(velocity).sub(start).sub(freeFall).div(elapsed);
            elapsed = 0;
            freeFall.zero();
        }
        if (last != null && !last.isFinite()) reset();
        return last == null ? null : new Vector3d(last);
    }

    /**
     * Carries the accumulated state into a rotated and shifted frame.
     */
    public synchronized void rebase(Quaterniondc frameOffset, Vector3dc positionOffset) {
        frameOffset.transform(start).add(positionOffset);
        frameOffset.transform(freeFall);
        if (last != null) frameOffset.transform(last);
        if (!start.isFinite() || !freeFall.isFinite() || last != null && !last.isFinite()) reset();
    }

    private void reset() {
        elapsed = 0;
        start.zero();
        freeFall.zero();
        last = null;
    }
}
