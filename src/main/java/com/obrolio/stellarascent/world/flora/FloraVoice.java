/*
 * Generates short procedural plant sounds and matching motion curves from a seed for a fixed set
 * of actions. duration gives each action's clip length in seconds. pose maps elapsed time to a
 * displacement over that length, and synthesize renders 16-bit mono samples at RATE for the same
 * length.
 */
package com.obrolio.stellarascent.world.flora;

import java.util.SplittableRandom;

public final class FloraVoice {
    public static final int RATE = 22050;

    public enum Action {SNAP, SPORES, STATIC, RECOIL, BLOOM, HARVEST, RUSTLE}

    public static double duration(Action action) {
        return switch (action) {
            case SNAP -> 0.55;
            case SPORES -> 1.1;
            case STATIC -> 0.7;
            case BLOOM -> 1.3;
            default -> 0.65;
        };
    }

    /**
     * u is progress through the action, and outside [0, 1) there is no motion. SNAP reaches full
     * strength at u = 1/14 and then decays.
     */
    public static double pose(Action action, double seconds, long seed) {
        double u = seconds / duration(action);
        if (u < 0.0 || u >= 1.0)
            return 0.0;
        return switch (action) {
            case SNAP -> Math.min(1.0, u * 14.0) * Math.pow(1.0 - u, 1.5);
            // The seed picks a wobble rate from 40 to 69, so different plants twitch at different
            // speeds.
            case STATIC -> Math.sin(u * (40 + Math.floorMod(seed, 30))) * Math.sin(Math.PI * u);
            case RECOIL, HARVEST -> Math.sin(u * Math.PI * 3) * Math.exp(-u * 3.0);
            default -> Math.sin(Math.PI * u);
        };
    }

    public static short[] synthesize(long seed, Action action) {
        // Tone parameters depend only on the seed, so every action of one plant shares its pitch;
        // the noise stream also varies with the action.
        SplittableRandom r = new SplittableRandom(seed ^ 0x504c414e54564f49L);
        double f = r.nextDouble(80.0, 900.0), resonance = r.nextDouble(1.4, 4.0), dry = r.nextDouble(0.2, 0.8);
        SplittableRandom noise = new SplittableRandom(seed + action.ordinal() * 571L);
        double duration = duration(action);
        double low = 0.0, phase = 0.0;
        // For example, SNAP gives (int)(22050 × 0.55) = 12127 samples.
        short[] out = new short[(int) (RATE * duration)];
        for (int i = 0; i < out.length; i++) {
            double t = i / (double) RATE, u = t / duration;
            double n = noise.nextDouble(-1.0, 1.0);
            // One-pole low-pass of the white noise, giving a low rumble.
            low = low * 0.88 + n * 0.12;
            // Pitch glides from f down to f/2 over the clip.
            phase += Math.PI * 2.0 * f * (1.0 - u * 0.5) / RATE;
            // Gaussian click centred at 12% of the clip.
            double pulse = Math.exp(-Math.pow((u - 0.12) * 36.0, 2.0)),
                    tone = Math.sin(phase + Math.sin(phase * 0.41) * resonance);
            double v = switch (action) {
                case SNAP -> n * pulse * 1.4 + low * 3.0 * Math.exp(-u * 5.0) + tone * 0.2 * Math.exp(-u * 8.0);
                case SPORES -> low * 3.0 + n * 0.18;
                case STATIC -> n * 0.45 * (0.3 + 0.7 * Math.pow(Math.sin(t * f * 0.13), 8.0)) + tone * 0.25;
                case RECOIL -> low * 2.0 + tone * 0.12;
                case BLOOM -> tone * 0.20 + Math.sin(phase * 1.51) * 0.17 + low;
                case HARVEST -> n * Math.pow(Math.sin(u * 22.0), 12.0) * dry + low * 2.0;
                case RUSTLE -> low * 2.0 + n * 0.16 * Math.sin(u * 35.0);
            };
            // A 10 ms linear attack, then a sine shape that returns to zero at the end so the clip
            // does not stop abruptly.
            double envelope = Math.min(1.0, t / 0.01) * Math.pow(Math.sin(Math.PI * u), 0.65);
            // The sample is clamped, then scaled to ±24000, which stays inside the short range.
            out[i] = (short) (Math.clamp(v * envelope, -1.0, 1.0) * 24000.0);
        }
        return out;
    }

    private FloraVoice() {
    }
}
