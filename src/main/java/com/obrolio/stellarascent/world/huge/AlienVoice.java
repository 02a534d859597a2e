/*
 * Generates short procedural creature sounds as 16-bit mono PCM, built only from a genome number,
 * an action and a variation index, with no shared state, so the same inputs always give the same
 * samples. synthesize picks a timbre from the genome, then builds each sample from smoothed noise
 * and an oscillator whose pitch the action bends, shaped by an attack-and-decay envelope. Whale
 * actions go to whaleVoice instead, which renders a gliding harmonic call and adds delayed,
 * filtered echoes. duration sets every clip's length.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.SplittableRandom;

public final class AlienVoice {
    /**
     * massive depends on declaration order: every constant from WHALE_CALL onward counts as
     * massive, so small-creature actions must be declared before it.
     */
    public enum Action {
        VOCAL, STEP, SWIM, JUMP, TAIL, WING, ATTACK, INTERACT, HURT,
        WHALE_CALL, WHALE_BREATH, WHALE_SWEEP, WORM_RUMBLE, WORM_BREACH, WORM_DIVE, WORM_BITE
    }

    /**
     * Clip lengths are duration times this rate, e.g. 0.20 s gives 4410 samples.
     */
    public static final int RATE = 22_050;

    /** Deterministic 16-bit PCM. */
    public static short[] synthesize(long genome, Action action, int variation, float size) {
        if (whale(action)) return whaleVoice(genome, action, variation);
        SplittableRandom g = new SplittableRandom(genome ^ 0x415544494FL);
        int carrier = g.nextInt(12);
        double base = g.nextDouble(95, 880) / Math.sqrt(Math.clamp(size, 0.08, 32.0));
        double breathe = g.nextDouble(0.08, 0.60);
        double vowel = g.nextDouble(1.5, 4.5);
        double tremolo = g.nextDouble(3, 13);
        SplittableRandom noise = new SplittableRandom(genome + action.ordinal() * 571L + variation * 1987L);
        double seconds = duration(action, variation);
        short[] pcm = new short[(int)(seconds * RATE)];
        // n is noise passed through a light one-pole smoother and throat the same noise through a
        // much heavier one, giving a hiss and a low rumble from the same draws.
        double phase = 0, n = 0, throat = 0;
        for (int i = 0; i < pcm.length; i++) {
            double t = i / (double)RATE, p = t / seconds;
            double raw = noise.nextDouble(-1, 1);
            n = n * 0.75 + raw * 0.25;
            throat = throat * 0.98 + raw * 0.02;
            // For non-negative variation the envelope pulses 3 to 7 times across the clip.
            double envelope = 0.5 + 0.5 * Math.sin(2 * Math.PI * (3 + variation % 5) * p);
            double pitch = base * (1 + 0.025 * variation + 0.05 * Math.sin(2 * Math.PI * t * tremolo));
            pitch *= switch (action) {
                case JUMP -> 1 + p;
                case ATTACK -> .65;
                case INTERACT -> 1.1 + .25 * Math.sin(2 * Math.PI * p);
                case HURT -> 1.8 - p;
                default -> 1;
            };
            // Only worm actions reach this line, since whale ones returned earlier; their pitch
            // becomes a low arch, e.g. variation 0 rises from 32 Hz to 52 Hz at mid-clip and falls
            // back.
            if (massive(action)) pitch = (action == Action.WHALE_CALL ? 48 : 32) + (20 + variation) * Math.sin(Math.PI * p);
            // Phase is accumulated rather than taken as pitch times t, so pitch changes cause no
            // jumps in the waveform.
            phase += 2 * Math.PI * pitch / RATE;
            double source = switch (carrier) {
                case 0 -> Math.sin(phase + breathe * Math.sin(phase * vowel)) * .7 + Math.sin(phase * 2.03) * .2;
                case 1 -> n * 3 * Math.pow(envelope, 12) + Math.sin(phase) * .1;
                case 2 -> Math.tanh(Math.sin(phase) * 3) * (.25 + .5 * envelope) + throat * 2;
                case 3 -> Math.sin(phase * (1 + .6 * p)) * Math.pow(envelope, 3);
                case 4 -> Math.sin(phase) * .45 + Math.sin(phase * 2.7) * .22 + Math.sin(phase * 4.1) * .12;
                case 5 -> Math.sin(phase + 3 * Math.sin(phase * .13)) * .6 + n * .7;
                case 6 -> Math.sin(phase) * (.3 + .6 * Math.sin(t * 70));
                case 7 -> Math.sin(phase * 2 + 2 * Math.sin(p * 8)) * Math.pow(Math.sin(Math.PI * p), 2);
                case 8 -> Math.tanh(throat * 12 + Math.sin(phase * .5) * .5) * .7;
                case 9 -> raw * Math.pow(envelope, 18) * .7 + Math.sin(phase * 3) * .1;
                case 10 -> Math.sin(phase * (1 - p * .6)) * Math.pow(envelope, 7);
                default -> Math.sin(phase) * .4 + Math.sin(phase * 1.505) * .3 + n * .6;
            };
            double value = switch (action) {
                case STEP -> n * 2.3 + Math.sin(phase * .16) * Math.exp(-p * 16) * .4;
                case SWIM -> n * 1.4 + Math.sin(phase * (1 - p * .5)) * Math.pow(Math.sin(p * Math.PI * 4), 8) * .35;
                case TAIL -> n * 2 + Math.sin(phase * .3) * .1;
                case WING -> n * 2.2 * Math.sin(p * Math.PI) * (1 + .4 * Math.sin(p * 14));
                case ATTACK, HURT -> source * .7 + n * (breathe);
                case WHALE_CALL -> Math.sin(phase + 1.8 * Math.sin(phase * .3)) * .5 + Math.sin(phase * 3.01) * .23 + throat * .8;
                case WHALE_BREATH -> n * 2 * Math.sin(p * Math.PI) + Math.sin(phase * .5) * .2;
                case WHALE_SWEEP -> throat * 5 * Math.sin(p * Math.PI) + Math.sin(phase) * .1;
                case WORM_RUMBLE -> Math.tanh(throat * 14) * .65 + Math.sin(phase) * .22;
                case WORM_BREACH -> n * (2 - p) + Math.sin(phase * .7) * .5 + raw * Math.pow(envelope, 20) * .2;
                case WORM_DIVE -> throat * 7 * (1 - p) + Math.sin(phase * (1 - p * .5)) * .35;
                case WORM_BITE -> raw * Math.exp(-p * 12) * .7 + n * Math.pow(envelope, 8) * 2;
                default -> source * (.65 + .35 * envelope);
            };
            // A linear fade-in over 12 ms (80 ms for massive actions) avoids a click at the start;
            // the (1 - p) power reaches zero at the end and is cubed for STEP to keep footfalls
            // short.
            double amp = Math.min(1, t / (massive(action) ? .08 : .012)) * Math.pow(1 - p, action == Action.STEP ? 3 : .7);
            // Clamping before scaling keeps loud noise mixes from wrapping when cast to short.
            pcm[i] = (short)Math.round(Math.clamp(value * amp, -1, 1) * 19_000);
        }
        return pcm;
    }

    public static boolean massive(Action action) { return action.ordinal() >= Action.WHALE_CALL.ordinal(); }
    public static boolean whale(Action action) { return action == Action.WHALE_CALL || action == Action.WHALE_BREATH || action == Action.WHALE_SWEEP; }

    private static short[] whaleVoice(long genome, Action action, int variation) {
        // Multiplication binds before XOR, so the seed is genome XOR (variation times 1987); this
        // one stream supplies both the 75 to 125 Hz pitch and the noise.
        SplittableRandom g = new SplittableRandom(genome ^ variation * 1987L);
        // The dry call ends 2.4 s before the clip does, leaving room for echoes; WHALE_SWEEP's 3.5
        // s leaves 1.1 s of voice.
        double seconds = duration(action, variation), dry = seconds - 2.4, pitch = g.nextDouble(75, 125), phase = 0, n = 0;
        double[] source = new double[(int)(dry * RATE)];
        for (int i = 0; i < source.length; i++) {
            double t = i / (double)RATE, p = t / dry;
            // glide starts at 1, peaks near 1.6 at mid-call and ends at 0.7.
            double glide = 1 + .75 * Math.sin(Math.PI * p) - .30 * p;
            phase += 2 * Math.PI * pitch * glide * (1 + .018 * Math.sin(t * 14)) / RATE;
            n = n * .985 + .015 * g.nextDouble(-1, 1);
            double voice = .56 * Math.sin(phase) + .23 * Math.sin(phase * 2) + .12 * Math.sin(phase * 3);
            if (action == Action.WHALE_BREATH) voice = voice * .32 + n * 1.4;
            if (action == Action.WHALE_SWEEP) voice = .48 * Math.sin(phase * .65) + n * .5;
            // The sin(pi p)^1.5 window starts and ends the dry call at zero, so the echo copies do
            // not click.
            source[i] = voice * Math.pow(Math.sin(Math.PI * p), 1.5) * .62;
        }
        short[] out = new short[(int)(seconds * RATE)];
        // Taps are in samples; the longest, 45864, is about 2.08 s, inside the 2.4 s tail, so the
        // last echo fits in the buffer.
        int[] delay = {0, 9481, 19624, 32413, 45864};
        double[] gain = {1, .30, .18, .100, .055};
        double lowPass = 0;
        for (int i = 0; i < out.length; i++) {
            double water = 0;
            for (int j = 0; j < delay.length; j++) if (i - delay[j] >= 0 && i - delay[j] < source.length) water += source[i - delay[j]] * gain[j];
            // A one-pole low-pass softens the summed echoes before the ±0.95 clamp.
            lowPass = lowPass * .62 + water * .38;
            out[i] = (short)Math.round(Math.clamp(lowPass, -.95, .95) * 24_000);
        }
        return out;
    }

    public static double duration(Action action, int variation) {
        return switch (action) {
            // floorMod keeps negative variations in 0..7, so these clips run 0.45 to 0.94 s.
            case VOCAL, INTERACT -> .45 + Math.floorMod(variation, 8) * .07;
            case SWIM, WING -> .36;
            case ATTACK, HURT -> .42;
            case WHALE_CALL -> 5.6;
            case WHALE_BREATH -> 4;
            case WHALE_SWEEP -> 3.5;
            case WORM_RUMBLE -> 2.2;
            case WORM_BREACH, WORM_DIVE -> 1.5;
            case WORM_BITE -> .55;
            default -> .20;
        };
    }
    private AlienVoice() {}
}
