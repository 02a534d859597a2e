/*
 * Eases a velocity from initial to cruise over 6 seconds with weight (eˣ−1−x)/(e²⁸−1−28), where x
 * = 28·progress. The weight is tiny for most of the ramp; at half-way it is about e⁻¹⁴ ≈ 8e-7.
 * offset integrates the same curve in closed form, so positions agree with velocities.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Exponential ease-in from an initial to a cruise velocity over a fixed ramp. */
public final class SlingshotMotion {
    public static final double RAMP_SECONDS = 6;
    private static final double EXPONENT = 28;
    /**
     * Makes the weight exactly 1 at the end of the ramp.
     */
    private static final double NORMALIZER = Math.expm1(EXPONENT) - EXPONENT;

    public static Vec3 velocity(Vec3 initial, Vec3 cruise, double elapsedSeconds) {
        double progress = Math.clamp(elapsedSeconds / RAMP_SECONDS, 0, 1);
        double x = EXPONENT * progress;
        return initial.lerp(cruise, (Math.expm1(x) - x) / NORMALIZER);
    }

    public static Vec3 offset(Vec3 start, Vec3 initial, Vec3 cruise, double elapsedSeconds) {
        double time = Math.max(0, elapsedSeconds);
        double progress = Math.min(1, time / RAMP_SECONDS);
        double x = EXPONENT * progress;
        // Integral of the normalized easing curve.
        double accelerationIntegral = RAMP_SECONDS / EXPONENT * (Math.expm1(x) - x - .5 * x * x) / NORMALIZER;
        // After the ramp the weight stays at 1, so each extra second adds one full
        // cruise-minus-initial step.
        double ramp = accelerationIntegral + Math.max(0, time - RAMP_SECONDS);
        return start.add(initial.scale(time)).add(cruise.subtract(initial).scale(ramp));
    }

    private SlingshotMotion() {}
}
