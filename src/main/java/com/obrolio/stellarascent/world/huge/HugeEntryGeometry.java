/*
 * Finds where a movement segment first enters the cube-shaped terrain region around a huge planet.
 * Endpoints are moved into planet-local block coordinates by subtracting the centre, undoing the
 * planet's orientation and scaling from AU to blocks. approachEntry then rejects segments that are
 * heading outward or that clear the crust, and firstCubeEntry finds the entry fraction by a slab
 * test. The returned Entry holds that fraction and the point at that fraction along the original
 * segment.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.TravelIntersection;
import com.obrolio.stellarascent.universe.UniverseFrames;
import com.obrolio.stellarascent.universe.UniverseRegistry;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Entry tests for segments approaching huge-planet terrain cubes. */
public final class HugeEntryGeometry {
    /**
     * Allows 160 ticks of descent plus 256, clamped to the range 2 048–65 536. For example, 10 per
     * tick gives 1 856, which rises to 2 048, and 500 per tick gives 80 256, which is capped at 65
     * 536.
     */
    public static double prewarmHeight(double descentPerTick) {
        return Math.clamp(descentPerTick * 160.0 + 256.0, 2_048.0, 65_536.0);
    }

    public static TravelIntersection.Entry entry(int planet, Vec3 from, Vec3 to, Vec3 center, double tick) {
        return entry(planet, from, to, center, UniverseFrames.surfaceToCosmic(planet, tick));
    }

    /**
     * Both endpoints use the same orientation and centre, so the planet is treated as fixed during
     * the segment. The cube's half-extent comes from the planet's terrain body.
     */
    public static TravelIntersection.Entry entry(int planet, Vec3 from, Vec3 to, Vec3 center, Quaterniond orientation) {
        HugeBody body = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE);
        Quaterniond inverse = new Quaterniond(orientation).conjugate();
        Vector3d a = inverse.transform(new Vector3d(
                from.x - center.x, from.y - center.y, from.z - center.z))
                .mul(WorldScale.HUGE.blocksPerAU());
        Vector3d b = inverse.transform(new Vector3d(
                to.x - center.x, to.y - center.y, to.z - center.z)).mul(WorldScale.HUGE.blocksPerAU());
        double t = approachEntry(a, b, body.halfExtent());
        // t is a fraction of the segment in [0, 1], so the same t interpolates the original cosmic
        // endpoints.
        return t < 0.0 ? null : new TravelIntersection.Entry(t, from.lerp(to, t));
    }

    public static double approachEntry(Vector3d a, Vector3d b, double radius) {
        Vector3d delta = new Vector3d(b).sub(a);
        // Returns no hit if, on any axis, the start is at or beyond the margin (radius + 256, with
        // a 1e-6 tolerance) and is moving further outward.
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(a.get(axis)) >= radius + 256.0 - 1e-6
                    && a.get(axis) * delta.get(axis) > 0.0) return -1.0;
        }
        if (LoadedFlightSweep.clearOfCrust(a, delta, radius)) return -1.0;
        // Tests against the cube enlarged by the 256-block margin.
        return firstCubeEntry(a, b, radius + 256.0);
    }

    public static TravelIntersection.Entry movingEntry(double radius, Vec3 from, Vec3 to,
                                    Vec3 previousCenter, Vec3 center,
                                    Quaterniond previousSpin, Quaterniond spin) {
        // The start is expressed relative to the previous centre and spin, and the end relative to
        // the current ones, so the planet's motion during the tick is included. The hit point is
        // converted back using the current spin and centre. radius is used as given, in blocks.
        double au = WorldScale.HUGE.blocksPerAU();
        Vector3d a = new Quaterniond(previousSpin).conjugate()
                .transform(new Vector3d(from.x - previousCenter.x, from.y - previousCenter.y,
                        from.z - previousCenter.z)).mul(au);
        Vector3d b = new Quaterniond(spin).conjugate()
                .transform(new Vector3d(to.x - center.x, to.y - center.y, to.z - center.z))
                .mul(au);
        double t = approachEntry(a, b, radius);
        if (t < 0.0) return null;
        Vector3d at = new Vector3d(a).lerp(b, t);
        Vector3d relative = new Quaterniond(spin).transform(at).div(au);
        return new TravelIntersection.Entry(t, center.add(relative.x, relative.y, relative.z));
    }

    /** Returns normalized time of the first contact with a closed axis-aligned cube, or -1 if none. */
    public static double firstCubeEntry(Vector3d a, Vector3d b, double halfExtent) {
        // For each axis, computes the fractions at which the segment crosses the two faces and
        // narrows the overlap with [0, 1]. For example, a.x = −20, b.x = 0 and half-extent 10 give
        // 0.5 and 1.5, so start is 0.5 and end is 1. A start already inside the cube returns 0. An
        // axis with almost no movement counts only if its coordinate lies inside the slab.
        if (!a.isFinite() || !b.isFinite() || !Double.isFinite(halfExtent) || halfExtent <= 0.0)
            return -1.0;
        double start = 0.0, end = 1.0;
        for (int axis = 0; axis < 3; axis++) {
            double p = a.get(axis), d = b.get(axis) - p;
            if (Math.abs(d) < 1.0e-20) {
                if (p < -halfExtent || p > halfExtent) return -1.0;
            } else {
                double x = (-halfExtent - p) / d, y = (halfExtent - p) / d;
                start = Math.max(start, Math.min(x, y));
                end = Math.min(end, Math.max(x, y));
                if (start > end) return -1.0;
            }
        }
        return start;
    }

    private HugeEntryGeometry() {
    }
}
