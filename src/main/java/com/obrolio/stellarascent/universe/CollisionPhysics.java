/*
 * Collision helpers built on OrbitalGravity.State: converters between states and Vec3, and a
 * merger budget that combines two bodies' mass, center of mass and kinetic energy. A swept contact
 * test moves one sphere relative to the other, and a bound-orbit test checks fragments. Every
 * method is static and builds new values rather than changing its inputs.
 */
package com.obrolio.stellarascent.universe;

import net.minecraft.world.phys.Vec3;

/** Merger accounting and swept contact tests for colliding bodies. */
public final class CollisionPhysics {
    public record Budget(double mass, Vec3 position, Vec3 velocity, double energy,
                         double binding, double ejectFraction) {}

    public static Vec3 position(OrbitalGravity.State state) {
        return new Vec3(state.x(), state.y(), state.z());
    }

    public static Vec3 velocity(OrbitalGravity.State state) {
        return new Vec3(state.vx(), state.vy(), state.vz());
    }

    public static OrbitalGravity.State state(double mass, Vec3 position, Vec3 velocity) {
        return new OrbitalGravity.State(mass, position.x, position.y, position.z,
                velocity.x, velocity.y, velocity.z);
    }

    public static Budget budget(OrbitalGravity.State a, double radiusA,
                                OrbitalGravity.State b, double radiusB) {
        double total = a.mass() + b.mass();
        double reduced = a.mass() * b.mass() / total;
        // Kinetic energy of the relative motion, using the reduced mass; the ejection fraction
        // depends on this term, not on the motion of the center of mass.
        double relative = 0.5 * reduced * velocity(a).distanceToSqr(velocity(b));
        // Merged radius from the combined volume; binding energy of a uniform sphere, 3/5 G M² / R.
        double radius = Math.cbrt(radiusA * radiusA * radiusA + radiusB * radiusB * radiusB);
        // The constant is three fifths of the one used for mu in stableSatellite. Example: two
        // bodies of radius 1 merge into a radius of cbrt(2), about 1.26.
        double binding = 1.2347037469305507e-10 * total * total
                / Math.max(radius, 1.0e-12);
        double eject = 0.35 * relative / Math.max(binding, 1.0e-40);
        eject = Math.clamp(eject, 0.0, 0.96);
        // Ejection fractions under half a percent are set to zero, so a gentle contact ejects
        // nothing.
        if (eject < 0.005) {
            eject = 0.0;
        }
        Vec3 centerPosition = position(a).scale(a.mass() / total)
                .add(position(b).scale(b.mass() / total));
        Vec3 centerVelocity = velocity(a).scale(a.mass() / total)
                .add(velocity(b).scale(b.mass() / total));
        return new Budget(total, centerPosition, centerVelocity, relative, binding, eject);
    }

    /** First swept contact time of two spheres, or -1 when their swept boxes cannot overlap. */
    public static double contact(OrbitalGravity.State oldA, OrbitalGravity.State newA, double radiusA,
                                 OrbitalGravity.State oldB, OrbitalGravity.State newB,
                                 double radiusB) {
        double relOldX = oldA.x() - oldB.x();
        double relOldY = oldA.y() - oldB.y();
        double relOldZ = oldA.z() - oldB.z();
        double relNewX = newA.x() - newB.x();
        double relNewY = newA.y() - newB.y();
        double relNewZ = newA.z() - newB.z();
        double sumRadius = radiusA + radiusB;
        // Per-axis box test on the relative segment: if both ends lie beyond the summed radius on
        // the same side of any axis, the spheres cannot touch during this step.
        if (Math.min(relOldX, relNewX) > sumRadius || Math.max(relOldX, relNewX) < -sumRadius
                || Math.min(relOldY, relNewY) > sumRadius || Math.max(relOldY, relNewY) < -sumRadius
                || Math.min(relOldZ, relNewZ) > sumRadius || Math.max(relOldZ, relNewZ) < -sumRadius) {
            return -1.0;
        }
        // B is held at the origin and A moves along the relative segment, so two moving spheres
        // reduce to one point entering a sphere of the summed radius.
        return TravelIntersection.firstSphereEntry(relOldX, relOldY, relOldZ,
                relNewX, relNewY, relNewZ, 0.0, 0.0, 0.0, sumRadius);
    }

    /**
     * Whether a fragment is on a bound orbit around the parent that keeps clear of its surface
     * and, where a separate central body exists, stays well inside the parent's Hill sphere.
     */
    public static boolean stableSatellite(OrbitalGravity.State shard, OrbitalGravity.State parent,
                                          double parentRadius, OrbitalGravity.State central,
                                          double centralRadius) {
        Vec3 rel = position(shard).subtract(position(parent));
        Vec3 vel = velocity(shard).subtract(velocity(parent));
        double mu = 2.0578395782175846e-10 * (parent.mass() + shard.mass());
        double distance = rel.length();
        if (distance <= parentRadius * 2.5 || mu <= 0.0) {
            return false;
        }
        // Specific orbital energy; a value of zero or more means the orbit is unbound.
        double orbitalEnergy = vel.lengthSqr() / 2.0 - mu / distance;
        if (orbitalEnergy >= 0.0) {
            return false;
        }
        double a = -mu / (2.0 * orbitalEnergy);
        double h2 = rel.cross(vel).lengthSqr();
        // Eccentricity squared from energy and angular momentum, floored at zero against rounding;
        // a·(1−e) is the periapsis, which must stay beyond 2.5 parent radii.
        double e2 = Math.max(0.0, 1.0 + 2.0 * orbitalEnergy * h2 / (mu * mu));
        double e = Math.sqrt(e2);
        if (a * (1.0 - e) < parentRadius * 2.5) {
            return false;
        }
        if (parent == central || central.mass() == 0.0) {
            return a * (1.0 - e) > parentRadius * 2.5;
        }
        double sun = position(parent).distanceTo(position(central));
        // Hill radius d·cbrt(m/(3M)). Example: a parent of one thousandth the central mass at
        // distance 100 gives about 6.93, so the apoapsis must stay under about 3.12.
        double hill = sun * Math.cbrt(parent.mass() / (3.0 * Math.max(central.mass(), 1.0e-30)));
        // Require the apoapsis to remain well inside the parent's Hill sphere.
        return a * (1.0 + e) < hill * 0.45;
    }

    private CollisionPhysics() {}
}
