package com.obrolio.stellarascent.world.huge;

import java.util.List;

import org.joml.Vector3d;

/**
 * Steering of a planet worm's trail. Trail points are face-local (u, height, v) on one cube face;
 * the heading is the angle of the forward step in the (u, v) plane.
 */
final class WormSteering {
    /** The face the trail is expressed on and the heading on it. */
    record Course(CubeSurface.Face face, double heading) {}

    /** Most a heading turns toward a target in one tick, in radians. */
    private static final double TURN = 0.01;

    /**
     * Turns the heading toward the nearest player at offset (dx, dz) from the head, by at most
     * TURN a tick; with no player (a zero offset) the worm meanders slowly with its age.
     */
    static double turn(double heading, double dx, double dz, double age) {
        // With no target the heading drifts at most 0.002 radians a tick.
        if (dx == 0.0 && dz == 0.0) return heading + 0.002 * Math.sin(age / 200.0);
        double wanted = Math.atan2(dz, dx);
        // The remainder lies within -π..π, so the worm always turns the shorter way round.
        double delta = Math.IEEEremainder(wanted - heading, Math.PI * 2.0);
        return heading + Math.clamp(delta, -TURN, TURN);
    }

    /**
     * When the head has left the face (|u| or |v| beyond half), the whole trail is unfolded onto
     * the neighbouring face across the crossed edge and the heading turned with it, so the trail
     * stays continuous; repeated for a corner crossing.
     */
    static Course fold(List<Vector3d> route, CubeSurface.Face face, long half, double heading) {
        if (route.isEmpty() || half <= 0) return new Course(face, heading);
        // At most four crossings per call. A corner crossing takes two passes.
        for (int crossing = 0; crossing < 4; crossing++) {
            Vector3d head = route.getFirst();
            double du = Math.abs(head.x) - half, dv = Math.abs(head.z) - half;
            if (du <= 0 && dv <= 0) break;
            // The axis with the larger overshoot is crossed first.
            boolean alongU = du >= dv;
            double sign = Math.signum(alongU ? head.x : head.z);
            Vector3d axis = alongU ? face.toBody(sign, 0, 0) : face.toBody(0, 0, sign);
            CubeSurface.Face next = CubeSurface.Face.dominant(axis);
            // A unit step along the heading is unfolded together with the head, so the new heading
            // is measured in the new face's (u, v).
            Vector3d ahead = new Vector3d(head.x + Math.cos(heading), head.y, head.z + Math.sin(heading));
            Vector3d from = unfold(head, face, next, alongU, sign, half), to = unfold(ahead, face, next, alongU, sign, half);
            // The route is rewritten in place and must be a mutable list.
            for (int i = 0; i < route.size(); i++) route.set(i, unfold(route.get(i), face, next, alongU, sign, half));
            heading = Math.atan2(to.z - from.z, to.x - from.x);
            face = next;
        }
        return new Course(face, heading);
    }

    /**
     * Re-expresses a face-local point on the neighbouring face, with the old face turned about
     * the shared edge into the new face's plane: distance along the crossed axis becomes depth
     * below the edge of the new face and height above the old face becomes distance along it.
     */
    private static Vector3d unfold(Vector3d p, CubeSurface.Face face, CubeSurface.Face next,
                                   boolean alongU, double sign, long half) {
        double across = sign * (alongU ? p.x : p.z);
        // Height above the old face becomes distance past the edge along the crossed axis, keeping
        // that axis's sign. The other axis is kept as it is.
        double u = alongU ? sign * (half + p.y) : p.x, v = alongU ? p.z : sign * (half + p.y);
        Vector3d local = next.fromBody(face.toBody(u, 2.0 * half - across, v));
        return new Vector3d(local.x, local.y - half, local.z);
    }

    private WormSteering() {}
}
