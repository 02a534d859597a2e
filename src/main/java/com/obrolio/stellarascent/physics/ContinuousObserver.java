package com.obrolio.stellarascent.physics;

import net.minecraft.world.phys.Vec3;

/**
 * Smooths a stream of sampled positions with an exponential response that follows the samples'
 * velocity, so the output moves continuously between samples.
 */
public final class ContinuousObserver {
    private Vec3 target;
    private Vec3 position;
    private double previousTime;

    // Exponential response time constant, in the same units as the sample time.
    private static final double RESPONSE = 0.06;

    public void reset() {
        target = null;
        position = null;
        previousTime = 0.0;
    }

    /** Shifts the tracked state by a translation without resetting the response. */
    public void carry(Vec3 shift) {
        // Before the first sample there is nothing to shift, and target is set whenever position
        // is.
        if (position != null) {
            position = position.add(shift);
            // Shift the target too so the next sample's slope is unaffected by the translation.
            target = target.add(shift);
        }
    }

    public Vec3 sample(Vec3 next, double time) {
        if (position == null) {
            target = next;
            position = next;
            previousTime = time;
            return position;
        }

        // A time going backwards is treated as zero elapsed, which returns the current position
        // unchanged.
        double dt = Math.max(0.0, time - previousTime);
        if (dt == 0.0) {
            return position;
        }

        // With dt = 0.06 (one RESPONSE), decay is e^-1, about 0.37, so about 63 percent of the lag
        // is removed.
        double decay = Math.exp(-dt / RESPONSE);
        // Slope is the sample velocity; the last term subtracts the lag a constant velocity would
        // leave, so a steady ramp is followed without trailing behind.
        Vec3 slope = next.subtract(target).scale(1.0 / dt);
        position = next.add(position.subtract(target).scale(decay))
                .subtract(slope.scale(RESPONSE * (1.0 - decay)));
        target = next;
        previousTime = time;
        return position;
    }
}
