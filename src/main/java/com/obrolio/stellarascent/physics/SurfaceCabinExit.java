/*
 * Finds where a player leaving a cabin can stand. It tests motion and support conditions, then
 * searches a grid near the anchor for a clear, grounded spot whose path from the start is
 * unobstructed. The public find overloads differ only in the path test they pass to the shared
 * search, which returns the nearest passing spot or null.
 */
package com.obrolio.stellarascent.physics;

import com.obrolio.stellarascent.world.huge.SweptBlockContact;
import com.obrolio.stellarascent.world.huge.SweptBodyContact;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SurfaceCabinExit {

    /**
     * Accepts touchdown when relative vertical speed is under 0.75, horizontal speed is under 2 (4
     * is its square), and spin is under 0.04; non-finite input is rejected.
     */
    public static boolean touchdownMotion(Vector3dc relative, Vector3dc spin) {
        return new Vector3d(relative).isFinite() && new Vector3d(spin).isFinite()
                && Math.abs(relative.y()) < 0.75
                && relative.x() * relative.x() + relative.z() * relative.z() < 4.0
                && spin.lengthSquared() < 0.0016;
    }

    public static boolean settled(Vector3dc velocity, Vector3dc groundVelocity,
                                  Vector3dc spin, Vector3dc groundSpin) {
        // Settled means within 0.5 of the ground's velocity and within 0.02 of its spin.
        return new Vector3d(velocity).sub(groundVelocity).lengthSquared() < 0.25
                && new Vector3d(spin).sub(groundSpin).lengthSquared() < 0.0004;
    }

    public static boolean supported(Vec3 anchor, double width, double height,
                                    Direction floorDown, Quaterniondc pose,
                                    Vector3d gravityDown, List<VoxelShape> shapes) {
        Vec3 centre = anchor.add(Vec3.atLowerCornerOf(floorDown.getOpposite()
                .getNormal()).scale(height * 0.5));
        AABB box = PlayerCollisionShape.centered(centre, width, height, pose);
        // A 0.04 sweep along gravity finds the floor; a hit counts only if its normal opposes
        // gravity by more than 0.1.
        Vector3d probe = new Vector3d(gravityDown).normalize().mul(0.04);
        for (VoxelShape shape : shapes) for (AABB solid : shape.toAabbs()) {
            SweptBodyContact.Hit hit = SweptBlockContact.cast(box, probe, solid);
            if (hit != null && hit.normal().dot(gravityDown) < -1.0E-1) return true;
        }
        return false;
    }

    public static Vec3 find(Vec3 anchor, double width, double height,
                            Direction floorDown, Quaterniondc floating,
                            Quaterniondc standing, List<VoxelShape> shapes,
                            Predicate<Vec3> valid) {
        Vec3 centre = anchor.add(Vec3.atLowerCornerOf(floorDown.getOpposite()
                .getNormal()).scale(height * 0.5));
        // up is half the height along the standing orientation; subtracting it from the centre
        // gives the standing feet point that the search starts from.
        Vector3d up = standing.transform(new Vector3d(0.0, height * 0.5, 0.0));
        Vec3 feet = centre.subtract(up.x, up.y, up.z);
        return find(feet, width, height, standing, shapes, valid, release -> {
            Vec3 end = release.add(up.x, up.y, up.z);
            // Each lift height is tried in turn, and the path is accepted if any one clears.
            for (double lift : new double[] {0.0, 0.125, 0.25, 0.5, 0.75, 1.0}) {
                boolean clear = true;
                for (int step = 0; step <= 24; step++) {
                    double t = step / 24.0;
                    Quaterniond pose = new Quaterniond(floating).slerp(standing, t);
                    // The body centre moves in a straight line to the end and is raised by
                    // lift·sin(πt), which is zero at both ends and highest halfway. Meanwhile the
                    // pose is slerped from floating to standing over 25 samples.
                    Vec3 at = centre.lerp(end, t).add(up.x * lift * Math.sin(
                                    Math.PI * t), up.y * lift * Math.sin(Math.PI * t),
                            up.z * lift * Math.sin(Math.PI * t));
                    if (!PlayerCollisionShape.clear(PlayerCollisionShape
                            .centered(at, width, height, pose), shapes)) {
                        clear = false; break;
                    }
                }
                if (clear) return true;
            }
            return false;
        });
    }

    public static Vec3 find(Vec3 origin, double width, double height,
                            Quaterniondc standing, List<VoxelShape> shapes,
                            Predicate<Vec3> valid) {
        AABB initial = PlayerCollisionShape.bounds(origin, width, height, standing);
        // The path test sweeps the starting box straight to the candidate and rejects any hit
        // before the end of the move.
        return find(origin, width, height, standing, shapes, valid, point -> {
            Vector3d approach = new Vector3d(point.x - origin.x,
                    point.y - origin.y, point.z - origin.z);
            for (VoxelShape shape : shapes) for (AABB solid : shape.toAabbs()) {
                SweptBodyContact.Hit hit = SweptBlockContact.cast(
                        initial, approach, solid);
                if (hit != null && hit.fraction() < 0.999999)
                    return false;
            }
            return true;
        });
    }

    private static Vec3 find(Vec3 origin, double width, double height,
                             Quaterniondc standing, List<VoxelShape> shapes,
                             Predicate<Vec3> valid, Predicate<Vec3> path) {
        // down is a unit vector, so the ground probe is exactly 0.5 long.
        Vector3d down = standing.transform(new Vector3d(0.0, -1.0, 0.0));
        Vector3d probe = new Vector3d(down).mul(0.5);
        // There are 11 offsets per axis, giving 1331 candidates ordered nearest first.
        double[] offsets = {0.0, 0.125, -0.125, 0.25, -0.25, 0.5, -0.5,
                0.75, -0.75, 1.0, -1.0};
        Vec3 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        List<AABB> solids = shapes.stream()
                .flatMap(shape -> shape.toAabbs().stream()).toList();
        for (double x : offsets) for (double y : offsets) for (double z : offsets) {
            // Snapping to ground moves a candidate at most 0.5, so |offset| − 0.5 is a lower bound
            // on its final distance. For example, (1,1,1) gives about 1.232, whose square of about
            // 1.52 prunes it once a spot at that squared distance or closer is found.
            double nearest = Math.max(0.0,
                    Math.sqrt(x * x + y * y + z * z) - 0.5);
            if (nearest * nearest >= bestDistance) continue;
            Vec3 candidate = origin.add(x, y, z);
            if (!valid.test(candidate)) continue;
            AABB box = PlayerCollisionShape.bounds(candidate, width, height, standing);
            if (!clear(box, solids)) continue;
            double fraction = Double.POSITIVE_INFINITY;
            for (AABB solid : solids) {
                SweptBodyContact.Hit hit = SweptBlockContact.cast(box, probe, solid);
                // Only upward-facing surfaces below the box count as ground; if none is found
                // within the probe, the candidate is dropped.
                if (hit != null && hit.normal().dot(down) < -1.0E-6)
                    fraction = Math.min(fraction, hit.fraction());
            }
            if (!Double.isFinite(fraction)) continue;
            // The feet drop by the hit fraction of the 0.5 probe, less 1.0E-5, so the box stops
            // just short of the floor.
            Vec3 feet = candidate.add(down.x * 0.5 * Math.max(0.0, fraction -
                            1.0E-5), down.y * 0.5 * Math.max(0.0, fraction - 1.0E-5),
                    down.z * 0.5 * Math.max(0.0, fraction - 1.0E-5));
            if (!valid.test(feet) || !clear(PlayerCollisionShape.bounds(
                    feet, width, height, standing), solids) || !path.test(feet))
                continue;
            double distance = feet.distanceToSqr(origin);
            if (distance < bestDistance) {
                best = feet;
                bestDistance = distance;
                // A spot essentially at the origin cannot be beaten, so the search stops there.
                if (distance < 1.0E-10) return best;
            }
        }
        return best;
    }

    private static boolean clear(AABB box, List<AABB> solids) {
        // Shrinking the box by 1.0E-6 lets faces that only touch count as clear.
        AABB skin = box.deflate(1.0E-6);
        for (AABB solid : solids) if (skin.intersects(solid)) return false;
        return true;
    }

    private SurfaceCabinExit() {
    }
}
