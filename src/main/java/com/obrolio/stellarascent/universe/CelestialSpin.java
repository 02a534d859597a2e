package com.obrolio.stellarascent.universe;

import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Deterministic seed-derived spin for one body. It covers orientation only.
 */
public record CelestialSpin(double node, double tilt, double phase, double periodTicks, boolean lunar) {
    /**
     * Bodies named "Aster" and "Sol" and bound moons get fixed spins; every other body draws its
     * spin from its terrain seed, so the same seed always gives the same spin.
     */
    public static CelestialSpin of(UniverseCatalog.BodySpec body,
                                   UniverseCatalog.BodySpec parent) {
        if (body.name().equals("Aster")) {
            // Fixed axial tilt and a three-day rotation.
            return new CelestialSpin(0.0, Math.toRadians(23.44), 0.0, 72_000.0, false);
        }
        if (body.kind() == UniverseCatalog.Kind.MOON && parent != null) {
            // Kepler's third law, T = 2π·sqrt(a³/μ), with μ taken from the combined mass; the
            // result is scaled by 20 ticks per second below.
            double period = 2.0 * Math.PI * Math.sqrt(Math.pow(body.orbitAU(), 3.0)
                    / (2.0578395782175846e-10
                    * (parent.mass() + body.mass())));
            // Rotation period follows the orbital period, turning in the opposite sense.
            return new CelestialSpin(
                    body.ascendingNode(), -body.inclination(),
                    Math.PI - body.phase(), -period * 20.0, true);
        }
        if (body.name().equals("Sol")) {
            // Fixed pole orientation and rotation period for the sun.
            return new CelestialSpin(
                    Math.toRadians(75.76), Math.toRadians(7.25),
                    0.0, 609_120.0, false);
        }

        SplittableRandom random = new SplittableRandom(
                ProceduralUniverse.mix(body.terrainSeed() ^ 0x5350494EL));
        double node = random.nextDouble(Math.PI * 2.0);
        // Taking acos of a uniform value in [-1, 1] spreads the axes evenly over the sphere
        // instead of crowding them at the poles.
        double tilt = Math.acos(random.nextDouble(-1.0, 1.0));
        if (body.kind() == UniverseCatalog.Kind.PLANET) {
            // Planets replace the isotropic tilt with a modest 5 to 28 degree tilt, but the draw
            // above still runs so that later draws keep their positions in the sequence.
            tilt = Math.toRadians(random.nextDouble(5.0, 28.0));
        }
        double phase = random.nextDouble(Math.PI * 2.0);
        // Log-uniform period: stars get 0.30 to 80 days and other bodies 0.25 to 8 days, at 24000
        // ticks per day.
        double periodDays = body.kind() == UniverseCatalog.Kind.STAR
                ? Math.exp(random.nextDouble(Math.log(0.30), Math.log(80.0)))
                : Math.exp(random.nextDouble(Math.log(0.25), Math.log(8.0)));
        return new CelestialSpin(node, tilt, phase, periodDays * 24_000.0, false);
    }

    private Quaterniond axis() {
        // Moons tilt about X and other bodies about Z, so the two kinds map the same node and tilt
        // to different axes.
        return lunar ? new Quaterniond().rotateY(node).rotateX(tilt)
                : new Quaterniond().rotateY(node).rotateZ(tilt);
    }

    /** Orientation at the given tick; non-lunar bodies are additionally aligned to the cube diagonal. */
    public Quaterniond orientation(double tick) {
        // The tick is wrapped by the absolute period so that large tick values keep their
        // precision; dividing by the signed period lets a negative period spin in reverse.
        Quaterniond q = axis().rotateY(phase
                + (tick % Math.abs(periodTicks)) * Math.PI * 2.0 / periodTicks);
        return lunar ? q : q.mul(cubeAlignment());
    }

    /**
     * Keeps the spin axis but turns the body about it so that its rotated +Y faces the sun
     * direction projected onto the equatorial plane.
     */
    public Quaterniond daylightOrientation(double tick, Vector3d sunRelativeAnchor) {
        Quaterniond q = orientation(tick);
        // Both vectors are projected onto the equatorial plane, and the signed angle between them
        // about the axis gives the turn that faces +Y toward the sun.
        Vector3d axis = axis().transform(new Vector3d(0, 1, 0)).normalize();
        Vector3d normal = q.transform(new Vector3d(0, 1, 0));
        Vector3d flatNormal = new Vector3d(normal).sub(
                new Vector3d(axis).mul(normal.dot(axis)));
        Vector3d flatSun = new Vector3d(sunRelativeAnchor).sub(
                new Vector3d(axis).mul(sunRelativeAnchor.dot(axis)));
        // A normal or sun direction lying along the axis has no defined bearing, so the
        // orientation is returned unturned.
        if (flatNormal.lengthSquared() < 1.0e-20 || flatSun.lengthSquared() < 1.0e-20) {
            return q;
        }
        flatNormal.normalize();
        flatSun.normalize();
        double angle = Math.atan2(axis.dot(new Vector3d(flatNormal).cross(flatSun)),
                flatNormal.dot(flatSun));
        return new Quaterniond().rotationAxis(angle, axis.x, axis.y, axis.z).mul(q);
    }

    /** The shortest rotation carrying the cube diagonal (1, 1, 1) onto +Y. */
    public static Quaterniond cubeAlignment() {
        return new Quaterniond().rotationTo(
                new Vector3d(1, 1, 1).normalize(), new Vector3d(0, 1, 0));
    }

    public Vec3 angularVelocity() {
        // 2π per rotation, scaled by 20 ticks per second.
        Vector3d velocity = axis().transform(new Vector3d(0, 125.66370614359172 / periodTicks, 0));
        return new Vec3(velocity.x, velocity.y, velocity.z);
    }
}
