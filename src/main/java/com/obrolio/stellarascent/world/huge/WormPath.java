/*
 * Gives the worm's offset at a tick, repeating every 1400 ticks; heading rotates the horizontal
 * forward and sideways motion.
 */
package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

public final class WormPath {
    public static final int SEGMENTS = 24;
    public static final double DELAY = 6.0;
    public static final double BORE_RADIUS = 24.0;
    public static final double PERIOD = 1400.0;

    public static Vector3d offset(double ticks, double heading) {
        double cycle = Math.floor(ticks / PERIOD);
        double phase = ticks - cycle * PERIOD;
        double t = Math.clamp((phase - 20) / 280, 0, 1);
        // The ramp t − sin(2πt)/(2π) rises from 0 to 1 with zero slope at both ends, adding 252
        // forward per cycle.
        double surge = 252 * (cycle + t - Math.sin(Math.PI * 2 * t) / (Math.PI * 2));
        double u = ticks * 0.45 + surge + 28 * Math.sin(ticks * 0.006);
        double v = 55 * Math.sin(ticks * 0.0025) + 12 * Math.sin(ticks * 0.009);
        double bump = phase > 20 && phase < 300
                ? Math.pow(Math.sin(Math.PI * (phase - 20) / 280), 4) : 0;
        // Height stays at −65 except during phases 20 to 300, where the bump peaks at +100 at
        // phase 160.
        double h = -65 + 165 * bump;
        return new Vector3d(
                u * Math.cos(heading) - v * Math.sin(heading),
                h,
                u * Math.sin(heading) + v * Math.cos(heading));
    }

    private WormPath() {}
}
