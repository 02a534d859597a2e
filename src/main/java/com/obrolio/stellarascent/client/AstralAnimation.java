package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.DebrisShape;

import org.joml.Vector3d;

final class AstralAnimation {
    private AstralAnimation() {}

    /** A stable phase per seed so repeated effects do not move together. */
    static double phase(long seed) {
        // The seed is XOR-ed with a fixed mask so the phase differs from other random values drawn
        // from the same seed.
        return DebrisShape.random(seed ^ 0x41_4e_49_4d_41_54_45L) * Math.PI * 2.0;
    }

    /** A slow drifting convection offset derived from the seed's phase. */
    static Vector3d convection(long velocitySeed, double seconds) {
        // Amplitudes of 2.4, 1.8 and 2.1 bound the offset per axis. The 0.045 rate gives one x
        // cycle in about 140 seconds.
        double p = phase(velocitySeed);
        double t = seconds * 0.045;
        return new Vector3d(Math.sin(t + p) * 2.4, Math.cos(t * 0.73 + p) * 1.8, Math.sin(t * 0.51 - p) * 2.1);
    }

    /** Brightness of a differentially rotating disk: filaments and knots sheared by radius. */
    static double diskLight(double turbulenceSeed, double seconds, double longitude, double radiusFraction) {
        // Inner radii shear faster. At radiusFraction 0 the drift is 0.42 rad/s; at 1 it is
        // 0.42/3^1.5, about 0.081 rad/s.
        double shearing = longitude - seconds * 0.42 / Math.pow(1.0 + radiusFraction * 2.0, 1.5);
        double tangled = 0.5 + 0.5 * Math.sin(shearing * 3.0 + radiusFraction * 11.0 + turbulenceSeed);
        double bright = Math.pow(0.5 + 0.5 * Math.cos(shearing * 7.0 - radiusFraction * 17.0 - turbulenceSeed), 4.0);
        // The result stays within 0.42 to 1.0.
        return 0.42 + 0.38 * tangled + 0.2 * bright;
    }

    /** Pulsing brightness travelling along a plasma strand. */
    static double plasmaLight(double phase, double seconds, double along) {
        // The result stays within 0.65 to 1.0.
        return 0.65 + 0.35 * Math.pow(0.5 + 0.5 * Math.sin(along * 19.0 - seconds * 2.1 + phase), 2.0);
    }

    /** Ballistic height of launched dust under the given gravity, never below zero. */
    static double dustHeight(double seconds, double gravity, double launchSpeed) {
        // Gravity is in multiples of 9.81, and negative gravity counts as zero.
        return Math.max(0.0, launchSpeed * seconds
                - 0.5 * 9.81 * Math.max(0.0, gravity) * seconds * seconds);
    }
}
