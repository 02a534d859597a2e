/*
 * Turns a per-tick duty fraction into on and off ticks averaging that duty, each pulse lasting at
 * least the minimum length.
 */
package com.obrolio.stellarascent.physics;

/** Turns a duty cycle into on/off ticks with a minimum pulse length. */
public final class PilotPulse {
    private double credit;
    private int hold;

    public boolean step(double duty, int minimumPulseTicks) {
        duty = Double.isFinite(duty) ? Math.clamp(duty, 0, 1) : 0;
        if (duty < 0.0001) {
            credit = 0;
            hold = 0;
            return false;
        }
        if (duty > 0.999) {
            hold = minimumPulseTicks;
            credit = 0;
            return true;
        }
        credit += duty;
        if (hold > 0) {
            hold--;
            // Held ticks still spend credit, which may go negative and lengthen the next gap; duty
            // 0.25 with minimum 2 gives 2 on ticks in every 8.
            credit -= 1;
            return true;
        }
        if (credit >= 1) {
            hold = Math.max(0, minimumPulseTicks - 1);
            credit -= 1;
            return true;
        }
        return false;
    }
}
