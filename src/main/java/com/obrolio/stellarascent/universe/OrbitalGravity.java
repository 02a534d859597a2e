/*
 * Advances a set of point masses under mutual Newtonian gravity with a kick-drift-kick leapfrog
 * scheme, storing each coordinate in its own array indexed by body. The constructor validates and
 * copies the initial states, then fills the acceleration arrays once, so every step can open with
 * a half kick from accelerations at the current positions. Each step drifts positions, recomputes
 * accelerations through acceleration(), then applies the second half kick; systems above 128
 * bodies hand that computation to DebrisGravity. impulse and deltaVelocity change velocities
 * between steps, while energy, state and matches read the current arrays.
 */
package com.obrolio.stellarascent.universe;

import java.util.Arrays;

/** Compact N-body leapfrog integrator for star systems. Bodies include
 *  planets, moons, and debris that has enough mass to perturb the system. */
public final class OrbitalGravity {
    public record State(double mass, double x, double y, double z,
                                       double vx, double vy, double vz) { }

    /** Gravitational constant in the simulation's units. */
    public static final double G = 2.0578395782175846e-10;
    /** Length of one year in game seconds. */
    public static final double YEAR_SECONDS = 438_000;

    /**
     * Parallel arrays indexed by body, so index i in every array describes the same body for the
     * integrator's whole life.
     */
    private final double[] mass;
    private final double[] x;
    private final double[] y;
    private final double[] z;
    private final double[] vx;
    private final double[] vy;
    private final double[] vz;
    private final double[] ax;
    private final double[] ay;
    private final double[] az;
    /**
     * Stored squared so it adds straight into each squared distance; a softening of 0.01 AU
     * becomes 1e-4.
     */
    private final double softeningSquared;
    /**
     * Null when no radii were given; otherwise a copy holding one finite, non-negative radius per
     * body.
     */
    private final double[] contactRadii;
    /**
     * Accumulates across every acceleration pass, including the counts DebrisGravity returns.
     */
    private long pairEvaluations;

    public OrbitalGravity(State[] initial, double softeningAU) {
        this(initial, softeningAU, null);
    }

    public OrbitalGravity(State[] initial, double softeningAU,
                                         double[] collisionRadiiAU) {
        // The system needs at least one body and a positive finite softening, because a zero
        // softening would give coincident bodies an infinite pull.
        if (initial.length == 0 || !Double.isFinite(softeningAU) || softeningAU <= 0)
            throw new IllegalArgumentException("Invalid system size or softening");
        mass = new double[initial.length];
        x = new double[initial.length];
        y = new double[initial.length];
        z = new double[initial.length];
        vx = new double[initial.length];
        vy = new double[initial.length];
        vz = new double[initial.length];
        ax = new double[initial.length];
        ay = new double[initial.length];
        az = new double[initial.length];
        softeningSquared = softeningAU * softeningAU;
        // When radii are given they must pair one-to-one with the bodies.
        if (collisionRadiiAU != null && collisionRadiiAU.length != initial.length)
            throw new IllegalArgumentException("Collision radius count");
        // Copying means later changes to the caller's array cannot alter the contact limits or the
        // result of matches.
        contactRadii = collisionRadiiAU == null ? null : Arrays.copyOf(collisionRadiiAU, collisionRadiiAU.length);
        if (contactRadii != null)
            for (double radius : contactRadii)
                if (!Double.isFinite(radius) || radius < 0)
                    throw new IllegalArgumentException("Collision radius");

        for (int i = 0; i < initial.length; i++) {
            State b = initial[i];
            // Mass may be zero but not negative; a zero-mass body is skipped by the pair loop and
            // left unchanged by impulse.
            if (!finite(b) || b.mass < 0) throw new IllegalArgumentException("Invalid body state");
            mass[i] = b.mass;
            x[i] = b.x; y[i] = b.y; z[i] = b.z;
            vx[i] = b.vx; vy[i] = b.vy; vz[i] = b.vz;
        }
        // Fills ax, ay and az so the first half kick in step has accelerations for the starting
        // positions.
        acceleration();
    }

    /**
     * Velocities move half a step on the old accelerations, positions a full step on those
     * half-updated velocities, then velocities another half step on the new accelerations.
     */
    public void step(double seconds) {
        // Intervals longer than one game second must be split by the caller into several calls.
        if (!Double.isFinite(seconds) || seconds <= 0 || seconds > 1)
            throw new IllegalArgumentException("Step must be in (0, 1] game seconds");
        double half = seconds * .5;
        for (int i = 0; i < mass.length; i++) {
            vx[i] += ax[i] * half; vy[i] += ay[i] * half; vz[i] += az[i] * half;
            x[i] += vx[i] * seconds; y[i] += vy[i] * seconds; z[i] += vz[i] * seconds;
        }
        // Must run between the two loops: the second half kick needs accelerations at the drifted
        // positions, and the next call's first half kick reuses them.
        acceleration();
        for (int i = 0; i < mass.length; i++) {
            vx[i] += ax[i] * half; vy[i] += ay[i] * half; vz[i] += az[i] * half;
        }
    }

    /**
     * Rebuilds accelerations from zero for the current positions, since each pair only adds its
     * share and stale values would otherwise accumulate.
     */
    private void acceleration() {
        Arrays.fill(ax, 0);
        Arrays.fill(ay, 0);
        Arrays.fill(az, 0);
        // Above 128 bodies, every body is snapshotted as a State and DebrisGravity writes into the
        // same acceleration arrays.
        if (mass.length > 128) {
            State[] states = new State[mass.length];
            for (int i = 0; i < states.length; i++) states[i] = state(i);
            pairEvaluations += DebrisGravity.compute(states, contactRadii,
                    softeningSquared, ax, ay, az);
            return;
        }
        for (int i = 0; i < mass.length; i++) {
            for (int j = i + 1; j < mass.length; j++) {
                // A pair involving a massless body is skipped, so such a body neither pulls nor is
                // pulled in this loop.
                if (mass[i] == 0 || mass[j] == 0) continue;
                double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                // Example: bodies 3 AU apart with a softening of 0.01 AU give r2 = 9 + 0.0001.
                double r2 = dx * dx + dy * dy + dz * dz + softeningSquared;
                if (contactRadii != null) {
                    // Never evaluate the pull closer than the summed contact radii.
                    double contact = contactRadii[i] + contactRadii[j];
                    // Radii of 0.001 and 0.002 AU put a floor of 0.003 squared, 9e-6, under r2.
                    r2 = Math.max(r2, contact * contact);
                }
                // scale is G / r^3, so scale times an offset component times a mass gives the
                // inverse-square pull along the line between the bodies.
                double scale = G / (r2 * Math.sqrt(r2));
                // Each pair is visited once and applied to both bodies in opposite directions: i
                // is pulled toward j in proportion to j's mass, j toward i in proportion to i's
                // mass.
                double accelJ = scale * mass[i], accelI = scale * mass[j];
                ax[i] += dx * accelI; ay[i] += dy * accelI; az[i] += dz * accelI;
                ax[j] -= dx * accelJ; ay[j] -= dy * accelJ; az[j] -= dz * accelJ;
                pairEvaluations++;
            }
        }
    }

    /**
     * Turns a momentum change into a velocity change by dividing by the body's mass, so an impulse
     * of 10 on a mass of 2 adds 5; a massless body is left untouched instead of being divided by
     * zero.
     */
    public void impulse(int body, double dx, double dy, double dz) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz))
            throw new IllegalArgumentException("Non-finite impulse");
        if (mass[body] == 0) return;
        vx[body] += dx / mass[body];
        vy[body] += dy / mass[body];
        vz[body] += dz / mass[body];
    }

    /**
     * True only if the body count, the contact radii (two nulls count as equal) and every mass,
     * position and velocity match the given states exactly, with no tolerance.
     */
    boolean matches(State[] states, double[] collisionRadiiAU) {
        if (states.length != mass.length || !Arrays.equals(contactRadii, collisionRadiiAU)) return false;
        for (int i = 0; i < states.length; i++) {
            State b = states[i];
            if (b.mass() != mass[i] || b.x() != x[i] || b.y() != y[i] || b.z() != z[i]
                    || b.vx() != vx[i] || b.vy() != vy[i] || b.vz() != vz[i]) return false;
        }
        return true;
    }

    /** Adds a velocity change directly, independent of the body's mass. */
    void deltaVelocity(int body, double dx, double dy, double dz) {
        // Checks the sum, which becomes non-finite whenever any single component is non-finite.
        if (!Double.isFinite(dx + dy + dz)) throw new IllegalArgumentException("Non-finite velocity kick");
        vx[body] += dx;
        vy[body] += dy;
        vz[body] += dz;
    }

    public State state(int body) {
        return new State(mass[body], x[body], y[body], z[body], vx[body], vy[body], vz[body]);
    }
    public int size() { return mass.length; }
    /** Total pairwise force terms evaluated so far. */
    public long pairEvaluations() { return pairEvaluations; }
    /**
     * Adds each body's kinetic energy and each pair's softened potential once; unlike acceleration
     * it applies no contact floor and does not skip massless bodies, which contribute zero anyway.
     */
    public double energy() {
        double value = 0;
        for (int i = 0; i < mass.length; i++) {
            value += .5 * mass[i] * (vx[i] * vx[i] + vy[i] * vy[i] + vz[i] * vz[i]);
            for (int j = i + 1; j < mass.length; j++) {
                double dx = x[j] - x[i], dy = y[j] - y[i], dz = z[j] - z[i];
                value -= G * mass[i] * mass[j] / Math.sqrt(dx * dx + dy * dy + dz * dz + softeningSquared);
            }
        }
        return value;
    }

    /**
     * Mass, position and velocity must all be finite for a body to be accepted.
     */
    private static boolean finite(State b) {
        return Double.isFinite(b.mass) && Double.isFinite(b.x) && Double.isFinite(b.y)
                && Double.isFinite(b.z) && Double.isFinite(b.vx)
                && Double.isFinite(b.vy) && Double.isFinite(b.vz);
    }
}
