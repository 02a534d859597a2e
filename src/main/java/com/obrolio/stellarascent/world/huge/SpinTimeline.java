/*
 * Samples arrive through accept in tick order, and at blends the newest sample at or before the
 * asked tick with the one after it, so the pose glides from one sample's prediction onto the next
 * sample's orientation.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;

import org.joml.Quaterniond;

/// The latest spin samples (up to 16) of a body, blended into a smooth
/// orientation at any tick.
public final class SpinTimeline {
    private final ArrayList<BodySpinState> samples = new ArrayList<>(16);

    public void accept(BodySpinState sample) {
        if (!samples.isEmpty()) {
            double latest = samples.getLast().tick();
            // An older sample is dropped and one at the same tick replaces the last, keeping ticks
            // strictly increasing.
            if (sample.tick() < latest) return;
            if (sample.tick() == latest) samples.removeLast();
        }
        samples.add(sample);
        if (samples.size() > 16) samples.removeFirst();
    }

    public Quaterniond at(double tick) {
        if (samples.isEmpty()) throw new IllegalStateException("No spin sample");
        for (int i = samples.size() - 1; i >= 0; i--) {
            if (samples.get(i).tick() <= tick) {
                BodySpinState a = samples.get(i);
                Quaterniond predicted = a.at(tick);
                if (i + 1 < samples.size()) {
                    BodySpinState b = samples.get(i + 1);
                    // Move the predicted pose towards the newer sample
                    // gradually, eased with a smoothstep.
                    Quaterniond correction = b.orientation().mul(a.at(b.tick()).conjugate());
                    double f = Math.clamp((tick - a.tick()) / (b.tick() - a.tick()), 0.0, 1.0);
                    // Smoothstep maps 0.25 to 0.15625 and 0.5 to 0.5, so the correction starts and
                    // ends slowly.
                    f = f * f * (3.0 - 2.0 * f);
                    return new Quaterniond().slerp(correction, f).mul(predicted).normalize();
                }
                return predicted;
            }
        }
        // A tick before every sample extrapolates backwards from the oldest one.
        return samples.getFirst().at(tick);
    }

    public int size() { return samples.size(); }
}
