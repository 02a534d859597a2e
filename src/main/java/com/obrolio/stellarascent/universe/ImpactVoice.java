/*
 * Synthesizes an eight-second mono impact sound at RATE samples per second from a seed, so equal
 * seeds give identical samples. Each sample mixes a fast noise snap, a slow rumble carrying a
 * falling tone, and a pulsed gravel layer, all built from one noise stream and two smoothed copies
 * of it.
 */
package com.obrolio.stellarascent.universe;

import java.util.SplittableRandom;

/** Deterministic impact sound synthesized from a seed. */
public final class ImpactVoice {
  public static final int RATE = 22050;

  public static short[] synthesize(long seed) {
    SplittableRandom r = new SplittableRandom(seed);
    short[] out = new short[RATE * 8];
    double dark = 0;
    double body = 0;
    double phase = 0;
    double noise;
    for (int i = 0; i < out.length; i++) {
      double t = (double) i / RATE;
      noise = r.nextDouble(-1, 1);
      // One-pole low-pass filters of the noise: the small factor leaves a slow, dark signal for
      // the rumble, the larger one a brighter body.
      dark += 0.016 * (noise - dark);
      body += 0.21 * (noise - body);
      // The tone starts at 90 Hz and falls toward 34 Hz; onset ramps in over the first 3 ms and
      // fade ramps out over the final 0.6 s.
      double sweep = 34.0 + 56.0 * Math.exp(-2.0 * t);
      phase += 2 * Math.PI * sweep / RATE;
      double onset = Math.min(1, t / 0.003);
      double fade = Math.min(1, (8.0 - t) / 0.60);
      double snap = noise * 1.7 * Math.exp(-17.0 * t) + body * 3.5 * Math.exp(-2.4 * t);
      double rumble =
          (13.0 * dark + 0.30 * Math.sin(phase)) * Math.exp(-0.39 * t)
              * (0.72 + 0.16 * Math.sin(t * 8.7) + 0.12 * Math.sin(t * 3.1));
      double gravelDecay = 0.85 * Math.exp(-0.65 * t);
      double gravel =
          body
              * gravelDecay
              * Math.pow(Math.max(0, Math.sin(t * 17.0 + Math.sin(t * 5.0))), 4.0);
      double x = (snap + rumble + gravel) * onset;
      // tanh soft-clips into (-1, 1), so scaling by 30000 keeps every sample inside the short
      // range.
      out[i] = (short) Math.round(30000.0 * Math.tanh(x) * fade);
    }
    return out;
  }

  private ImpactVoice() {}
}
