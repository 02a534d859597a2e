/*
 * Keeps the newest received sample of a moving point and predicts its position in a straight line.
 * On each new sample, the gap between the old and new predictions is stored as error. That error
 * then fades out over 0.35 s, so the output does not jump.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Extrapolates received orbit samples and blends out the correction error over a short window. */
public final class OrbitSmoother {
    private Vec3 position = Vec3.ZERO, velocity = Vec3.ZERO, error = Vec3.ZERO;
    private double received, sampledAt = Double.NEGATIVE_INFINITY;
    private boolean initialized;

    public void reset() { initialized = false; error = Vec3.ZERO; sampledAt = Double.NEGATIVE_INFINITY; }
    public void accept(Vec3 position, Vec3 velocity, double now) { accept(position, velocity, now, now); }

    public void accept(Vec3 position, Vec3 velocity, double sampledAt, double now) {
        // Samples no newer than the last accepted one are dropped; the first sample is always
        // taken.
        if (initialized && sampledAt <= this.sampledAt) { return; }
        // Here and in sample, extrapolation time is clamped to -0.25–1.5 s.
        Vec3 predicted = position.add(velocity.scale(Math.clamp(now - sampledAt, -0.25, 1.5)));
        error = initialized ? sample(now).subtract(predicted) : Vec3.ZERO;
        this.position = position; this.velocity = velocity; this.sampledAt = sampledAt;
        received = now; initialized = true;
    }

    public Vec3 sample(double now) {
        double age = Math.clamp(now - sampledAt, -0.25, 1.5);
        double blend = Math.clamp((now - received) / 0.35, 0, 1);
        // This is smoothstep: blend 0.5 stays 0.5 and 0.25 becomes about 0.156, so the correction
        // eases in and out.
        blend = blend * blend * (3.0 - 2.0 * blend);
        return position.add(velocity.scale(age)).add(error.scale(1.0 - blend));
    }
}
