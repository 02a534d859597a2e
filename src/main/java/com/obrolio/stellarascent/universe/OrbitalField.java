/*
 * Computes the acceleration at a point from point sources and halos that move in straight lines
 * over time, minus a constant frame acceleration. It also integrates single bodies through that
 * field. Source masses can be recalibrated to match given surface accelerations;
 * withSurfaceAccelerations returns a new field and leaves this one as it is. Static helpers give
 * circular orbit speeds and convert accelerations and velocities between inertial and rotating
 * frames.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Gravity from linearly moving point sources and halos, seen from an accelerating frame. */
public final class OrbitalField {
    public record Source(OrbitalGravity.State state, double radius) {
        public Source {
            // A radius of zero leaves only a 1e-30 floor on squared distance in acceleration.
            if (!Double.isFinite(radius) || radius < 0) { throw new IllegalArgumentException("Radius"); }
        }
    }

    public record Halo(Vec3 position, Vec3 velocity, double mass, double scale) {}

    private final List<Source> sources;
    private final List<Halo> halos;
    private final Vec3 frameAcceleration;

    public OrbitalField(List<Source> sources, Vec3 frameAcceleration) {
        this(sources, List.of(), frameAcceleration);
    }

    public OrbitalField(List<Source> sources, List<Halo> halos, Vec3 frameAcceleration) {
        this.sources = List.copyOf(sources);
        this.halos = List.copyOf(halos);
        this.frameAcceleration = frameAcceleration;
    }

    /**
     * Calibrates every listed source; none is held fixed.
     */
    public OrbitalField withSurfaceAccelerations(double[] accelerations, double blocksPerAU) {
        return withSurfaceAccelerations(accelerations, blocksPerAU, new boolean[0]);
    }

    public OrbitalField withSurfaceAccelerations(
        double[] accelerations, double blocksPerAU, boolean[] fixed) {
        // accelerations may be shorter than sources, and sources past its end keep their mass.
        if (!Double.isFinite(blocksPerAU) || blocksPerAU <= 0.0 || accelerations.length > sources.size()) {
            throw new IllegalArgumentException("Invalid gravity calibration");
        }
        ArrayList<Source> calibrated = new ArrayList<>(sources);
        for (int i = 0; i < accelerations.length; i++) {
            // Fixed entries are skipped before any check, so their acceleration values are never
            // validated.
            if (i < fixed.length && fixed[i]) { continue; }
            double surfaceAcceleration = accelerations[i];
            Source source = sources.get(i);
            OrbitalGravity.State body = source.state;
            if (!Double.isFinite(surfaceAcceleration) || surfaceAcceleration < 0.0) {
                throw new IllegalArgumentException("Invalid surface acceleration");
            }
            // Massless or zero-radius sources are left as they are, so calibration never gives
            // mass to a massless body.
            if (body.mass() <= 0.0 || source.radius <= 0.0) { continue; }
            // mass = g·R²/(k·blocksPerAU), where k is the factor used in acceleration; for
            // example, doubling R quadruples the mass.
            double mass = surfaceAcceleration * source.radius * source.radius
                / (2.0578395782175846e-10 * blocksPerAU);
            calibrated.set(i, new Source(new OrbitalGravity.State(mass,
                body.x(), body.y(), body.z(), body.vx(), body.vy(), body.vz()), source.radius));
        }
        return new OrbitalField(calibrated, halos, frameAcceleration);
    }

    public Vec3 acceleration(Vec3 position, double time) {
        // Starting from the negated frame acceleration: in a frame accelerating toward +x, free
        // bodies appear pulled toward -x.
        double ax = -frameAcceleration.x, ay = -frameAcceleration.y, az = -frameAcceleration.z;
        for (Source source : sources) {
            OrbitalGravity.State body = source.state;
            if (body.mass() <= 0) { continue; }
            double dx = body.x() + body.vx() * time - position.x;
            double dy = body.y() + body.vy() * time - position.y;
            double dz = body.z() + body.vz() * time - position.z;
            // Squared distance is floored at radius², so inside a body the pull falls off
            // linearly. With radius 10 at distance 2, the pull is one fifth of the surface value.
            double r2 = Math.max(dx * dx + dy * dy + dz * dz, Math.max(1.0e-30, source.radius * source.radius));
            // factor is k·M/r³, and multiplying it by the unnormalized offset gives a pull of size
            // k·M/r².
            double factor = 2.0578395782175846e-10 * body.mass() / (r2 * Math.sqrt(r2));
            ax += dx * factor; ay += dy * factor; az += dz * factor;
        }
        for (Halo halo : halos) {
            Vec3 delta = halo.position.add(halo.velocity.scale(time)).subtract(position);
            double distance = delta.length();
            // A point exactly at a halo's center gets no pull from that halo, which avoids
            // dividing by zero.
            if (distance == 0.0) { continue; }
            // Along delta, the pull works out to k·M/(d+scale)². That resembles a point mass far
            // out and stays finite near the center.
            double factor = 2.0578395782175846e-10 * halo.mass
                / (distance * Math.pow(distance + halo.scale, 2));
            ax += delta.x * factor; ay += delta.y * factor; az += delta.z * factor;
        }
        return ax == 0.0 && ay == 0.0 && az == 0.0 ? Vec3.ZERO : new Vec3(ax, ay, az);
    }

    /** Velocity Verlet over at most one second, in substeps of at most 0.0125 s. */
    public OrbitalGravity.State step(OrbitalGravity.State state, double startTime, double seconds) {
        if (!Double.isFinite(seconds) || seconds < 0 || seconds > 1) {
            throw new IllegalArgumentException("Step must be 0..1 second");
        }
        Vec3 p = CollisionPhysics.position(state);
        Vec3 v = CollisionPhysics.velocity(state);
        // The substep count rounds up: 0.03 s gives three steps of 0.01 s. Zero seconds still runs
        // one step of length zero.
        int steps = Math.max(1, (int) Math.ceil(seconds / 0.0125));
        double h = seconds / steps;
        for (int i = 0; i < steps; i++) {
            // Each substep does a half kick, a drift, then a half kick, sampling the field at the
            // start and end times of the substep.
            Vec3 midpoint = v.add(acceleration(p, startTime + i * h).scale(h * 0.5));
            p = p.add(midpoint.scale(h));
            v = midpoint.add(acceleration(p, startTime + (i + 1) * h).scale(h * 0.5));
        }
        return new OrbitalGravity.State(state.mass(), p.x, p.y, p.z, v.x, v.y, v.z);
    }

    public static double circularSpeed(double centralMass, double orbitalRadius) {
        if (!(centralMass > 0 && orbitalRadius > 0 && Double.isFinite(centralMass)
            && Double.isFinite(orbitalRadius))) {
            throw new IllegalArgumentException("Orbit parameters");
        }
        return Math.sqrt(2.0578395782175846e-10 * centralMass / orbitalRadius);
    }

    /** Circular orbit speed at the given radius, derived from the body's surface gravity. */
    public static double circularSpeedAtSurface(
        double surfaceGravity, double bodyRadius, double orbitalRadius) {
        if (!(surfaceGravity > 0.0 && bodyRadius > 0.0 && orbitalRadius >= bodyRadius
            && Double.isFinite(surfaceGravity) && Double.isFinite(orbitalRadius))) {
            throw new IllegalArgumentException("Surface orbit parameters");
        }
        // Since g·R² equals k·M, this is sqrt(k·M/r). At r = R it reduces to sqrt(g·R).
        return Math.sqrt(surfaceGravity * bodyRadius * (bodyRadius / orbitalRadius));
    }

    public static Vec3 unit(Vec3 vector) {
        double length = vector.length();
        // Vectors shorter than 1e-30 return zero instead of being divided by a near-zero length.
        return length > 1.0e-30 ? vector.scale(1.0 / length) : Vec3.ZERO;
    }

    /** Acceleration seen in a frame rotating with the given rate, after the Coriolis and centrifugal terms. */
    public static Vec3 rotatingAcceleration(Vec3 inertialAcceleration, Vec3 rotation,
        Vec3 aboutCenter, Vec3 velocity) {
        // Subtracts the Coriolis term 2ω×v and the centrifugal term ω×(ω×r).
        return inertialAcceleration.subtract(rotation.cross(velocity).scale(2.0))
            .subtract(rotation.cross(rotation.cross(aboutCenter)));
    }

    /** Converts an inertial velocity into a velocity relative to the rotating, moving frame. */
    public static Vec3 relativeVelocity(Vec3 inertialVelocity, Vec3 rotation,
        Vec3 aboutCenter, Vec3 centerVelocity) {
        // Removes the frame's own velocity and the rotation's velocity ω×r at that point.
        return inertialVelocity.subtract(centerVelocity).subtract(rotation.cross(aboutCenter));
    }

    /** Converts a velocity relative to the rotating, moving frame back into an inertial velocity. */
    public static Vec3 inertialVelocity(Vec3 relativeVelocity, Vec3 rotation,
        Vec3 aboutCenter, Vec3 centerVelocity) {
        // Adds back the same two terms, so it undoes relativeVelocity up to rounding.
        return centerVelocity.add(relativeVelocity).add(rotation.cross(aboutCenter));
    }

}
