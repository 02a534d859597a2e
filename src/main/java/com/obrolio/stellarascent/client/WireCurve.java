/*
 * Maps points between pose frames and samples a sagging wire between two points. inFrame moves a
 * point from a target frame into a source frame relative to an origin. points returns evenly
 * spaced positions along the straight segment, pushed along the gravity direction by a cosh-shaped
 * amount.
 */
package com.obrolio.stellarascent.client;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WireCurve {
    /**
     * A null pose counts as the identity; the point goes through target to scene, then into
     * source-local space, and is made relative to origin.
     */
    public static Vector3d inFrame(Pose3dc source, Vector3dc origin, Pose3dc target, Vector3dc point) {
        Vector3d scene = target == null ? new Vector3d(point) : target.transformPosition(new Vector3d(point));
        Vector3d local = source == null ? scene : source.transformPositionInverse(scene);
        return local.sub(origin);
    }

    public static List<Vector3d> points(Vector3dc start, Vector3dc end, Vector3dc gravityUp, int sections, double sag) {
        Vector3d axis = new Vector3d(end).sub(start);
        double length = axis.length();
        if (!Double.isFinite(length) || length < 1.0e-8) return List.of();
        axis.div(length);
        // Keeps only the part of gravityUp across the wire; a vertical wire leaves none, so up
        // becomes zero and the wire stays straight.
        Vector3d up = new Vector3d(gravityUp).fma(-axis.dot(gravityUp), axis);
        double perpendicular = up.length();
        if (perpendicular > 1.0e-8) up.div(perpendicular);
        else up.zero();
        // Clamped to 1 to 512 sections, giving 2 to 513 points.
        int count = Math.clamp(sections, 1, 512);
        ArrayList<Vector3d> result = new ArrayList<>(count + 1);
        for (int i = 0; i <= count; i++) {
            double t = (double) i / count;
            // Zero at both ends, since cosh(-1) equals cosh(1), and lowest at t = 0.5: cosh(0) -
            // cosh(1) ≈ -0.543. A horizontal wire with unit up and sag 1 thus drops about 0.543 at
            // its middle.
            double bend = (Math.cosh(2.0 * t - 1.0) - Math.cosh(1.0)) * sag * perpendicular;
            result.add(new Vector3d(start).lerp(end, t).fma(bend, up));
        }
        // Ends are set exactly to the inputs, removing rounding from lerp and fma.
        result.set(0, new Vector3d(start));
        result.set(count, new Vector3d(end));
        return result;
    }

    private WireCurve() {
    }
}
