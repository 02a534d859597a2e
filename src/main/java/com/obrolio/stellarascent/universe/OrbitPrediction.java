/*
 * Moves a snapshot of body states forward in time without stepwise integration. advance walks the
 * bodies in index order and places each one relative to its parent's already-advanced state. It
 * gets that relative state from relative, which solves Kepler's equation for bound orbits.
 * satellite does the same for one body, given separate old and new parent states. snapshot copies
 * states out of an OrbitalGravity.
 */
package com.obrolio.stellarascent.universe;

import java.util.Arrays;

import org.joml.Vector3d;

/**
 * Analytic drift for an orbital snapshot. Each body with a massive parent follows a Kepler orbit
 * relative to that parent, so parents must come before their children. Unbound or nearly parabolic
 * orbits drift in a straight line. The result is shifted so the system's center of mass moves as
 * under uniform drift.
 */
public final class OrbitPrediction {
    /**
     * old must list the same bodies in the same order as spec.bodies(). A parent's index must be
     * lower than its child's, because next[parent] is read while next[i] is filled.
     */
    public static OrbitalGravity.State[] advance(
        UniverseCatalog.SystemSpec spec,
        OrbitalGravity.State[] old,
        double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0.0) {
            throw new IllegalArgumentException("Invalid drift time");
        }
        // Zero time still returns a new array rather than the input.
        if (seconds == 0.0) { return Arrays.copyOf(old, old.length); }
        OrbitalGravity.State[] next = new OrbitalGravity.State[old.length];
        for (int i = 0; i < old.length; i++) {
            OrbitalGravity.State body = old[i];
            int parent = spec.bodies().get(i).parent();
            if (parent < 0 || body.mass() == 0.0 || old[parent].mass() == 0.0) {
                next[i] = state(body.mass(), pos(body).fma(seconds, vel(body)), vel(body));
            } else {
                OrbitalGravity.State star = old[parent];
                Vector3d[] delta = relative(
                    pos(body).sub(pos(star)),
                    vel(body).sub(vel(star)),
                    2.0578395782175846e-10 * (star.mass() + body.mass()),
                    seconds);
                // Adding the parent's new state means a moon follows its planet's advanced motion.
                next[i] = state(body.mass(),
                    delta[0].add(pos(next[parent])),
                    delta[1].add(vel(next[parent])));
            }
        }
        // Mass-weighted sums compare plain straight-line drift of all bodies with the predicted
        // states. The difference, divided by total mass, shifts every body. For masses 1 and 3
        // whose weighted positions differ by (4,0,0), each body moves by (1,0,0).
        double mass = 0;
        Vector3d predictedMomentum = new Vector3d();
        Vector3d predictedVelocity = new Vector3d();
        Vector3d sampledMomentum = new Vector3d();
        Vector3d sampledVelocity = new Vector3d();
        for (int i = 0; i < old.length; i++) {
            OrbitalGravity.State body = old[i];
            mass += body.mass();
            predictedMomentum.fma(body.mass(), pos(body).fma(seconds, vel(body)));
            predictedVelocity.fma(body.mass(), vel(body));
            sampledMomentum.fma(body.mass(), pos(next[i]));
            sampledVelocity.fma(body.mass(), vel(next[i]));
        }
        // With zero total mass, no correction is applied.
        if (mass != 0) {
            Vector3d location = predictedMomentum.sub(sampledMomentum).div(mass);
            Vector3d local = predictedVelocity.sub(sampledVelocity).div(mass);
            for (int i = 0; i < next.length; i++) {
                next[i] = state(next[i].mass(), pos(next[i]).add(location), vel(next[i]).add(local));
            }
        }
        return next;
    }

    /**
     * Returns the new relative position and velocity after seconds. mu is the fixed factor times
     * the combined mass.
     */
    private static Vector3d[] relative(Vector3d r, Vector3d v, double mu, double seconds) {
        double distance = r.length();
        double speedSq = v.lengthSquared();
        double radialSpeed = r.dot(v);
        // The vis-viva relation gives the semi-major axis, which is negative for unbound motion.
        double semiMajor = 1.0 / (2.0 / distance - speedSq / mu);
        // This is the eccentricity vector ((v²−mu/r)r − (r·v)v)/mu, which points toward periapsis;
        // its length is e.
        Vector3d pointToOther = new Vector3d(r).mul(speedSq - mu / distance).fma(-radialSpeed, v).div(mu);
        double e = pointToOther.length();
        Vector3d h = new Vector3d(r).cross(v);
        // Unbound, near-parabolic or purely radial motion (no angular momentum) falls back to a
        // straight line.
        if (semiMajor <= 0.0 || e >= 0.999 || h.lengthSquared() < 1.0E-30) {
            return new Vector3d[]{ new Vector3d(r).fma(seconds, v), new Vector3d(v) };
        }
        // For a near-circular orbit periapsis is undefined, so the current position direction
        // stands in.
        Vector3d periapsis = e > 1.0E-8 ? pointToOther.div(e) : new Vector3d(r).normalize();
        // side completes an in-plane basis, a quarter turn ahead of periapsis in the direction of
        // motion.
        Vector3d side = h.normalize().cross(periapsis);
        double b = Math.sqrt(1.0 - e * e);
        double n = Math.sqrt(mu / (semiMajor * semiMajor * semiMajor));
        // Recovers the eccentric anomaly E from the position, using x = a(cos E − e) and y =
        // a·b·sin E.
        double eccentric = Math.atan2(r.dot(side) / (semiMajor * b), r.dot(periapsis) / semiMajor + e);
        // n·t is reduced first so that large times keep precision. The result is then wrapped to
        // [-π, π].
        double mean = Math.IEEEremainder(
            eccentric - e * Math.sin(eccentric) + Math.IEEEremainder(n * seconds, Math.PI * 2.0),
            Math.PI * 2.0);
        double guess = mean;
        // Newton's method on M = E − e·sin E, starting from E = M. It stops after 20 steps or once
        // a step falls below 1e-12.
        for (int step = 0; step < 20; step++) {
            double delta = (guess - e * Math.sin(guess) - mean) / (1.0 - e * Math.cos(guess));
            guess -= delta;
            if (Math.abs(delta) < 1.0E-12) { break; }
        }
        double c = Math.cos(guess);
        double s = Math.sin(guess);
        // factor is a·dE/dt, or n·a/(1 − e·cos E); the velocity is built from it.
        double factor = n * semiMajor / (1.0 - e * c);
        return new Vector3d[]{
            new Vector3d(periapsis).mul(semiMajor * (c - e)).fma(semiMajor * b * s, side),
            new Vector3d(periapsis).mul(-factor * s).fma(factor * b * c, side)
        };
    }

    /**
     * Does the same as one child step in advance, except the caller gives the parent's old and
     * advanced states. No center-of-mass correction is applied.
     */
    public static OrbitalGravity.State satellite(
        OrbitalGravity.State body, OrbitalGravity.State oldParent, OrbitalGravity.State nextParent, double seconds) {
        Vector3d[] delta = relative(pos(body).sub(pos(oldParent)), vel(body).sub(vel(oldParent)),
            2.0578395782175846e-10 * (body.mass() + oldParent.mass()), seconds);
        return state(body.mass(), delta[0].add(pos(nextParent)), delta[1].add(vel(nextParent)));
    }

    public static OrbitalGravity.State[] snapshot(OrbitalGravity gravity) {
        OrbitalGravity.State[] out = new OrbitalGravity.State[gravity.size()];
        for (int i = 0; i < out.length; i++) { out[i] = gravity.state(i); }
        return out;
    }

    /**
     * Each call builds a new vector, so the in-place JOML sub, add and fma calls never change a
     * State.
     */
    private static Vector3d pos(OrbitalGravity.State s) { return new Vector3d(s.x(), s.y(), s.z()); }
    private static Vector3d vel(OrbitalGravity.State s) { return new Vector3d(s.vx(), s.vy(), s.vz()); }

    private static OrbitalGravity.State state(double mass, Vector3d p, Vector3d v) {
        return new OrbitalGravity.State(mass, p.x, p.y, p.z, v.x, v.y, v.z);
    }

    private OrbitPrediction() {}
}
