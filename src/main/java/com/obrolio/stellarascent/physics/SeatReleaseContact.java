/*
 * Looks for a spot to set a seated body down. It tries a 9 × 9 grid of sideways offsets, each at
 * four lift heights, in the gravity frame of g. A slot survives only if its box is clear, a slide
 * from the seat ends exactly on it, and a drop along gravity of up to 120 blocks lands grounded
 * where supported accepts the point. The surviving landing point nearest the seat wins, and the
 * result is null if none survives.
 */
package com.obrolio.stellarascent.physics;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;

public final class SeatReleaseContact {
    public static Vec3 find(Vec3 seat, double width, double height, Direction g, List<VoxelShape> blocks,
                            Predicate<Vec3> supported) {
        Quaterniond orientation = GravityCollisionFrame.orientation(g);
        Vec3 gravity = Vec3.atLowerCornerOf(g.getNormal());
        final double SLIDE = 20.0;
        final double MAX_DROP = 120.0;
        double[] horizontal = {0.0, 0.5, -0.5, 1.0, -1.0, 1.5, -1.5, 2.0, -2.0};
        Vec3 best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double u : horizontal) {
            for (double v : horizontal) {
                for (double stand : new double[] {0.0, 0.25, 0.5, 1.0}) {
                    Vec3 slot = seat.add(OrientedCabinCollision.rotate(orientation, new Vec3(u, stand, v)));
                    if (!PlayerCollisionShape.clear(OrientedCabinCollision.box(slot, width, height, g), blocks)) continue;
                    CabinCollision.Step approach =
                        OrientedCabinCollision.step(seat, slot.subtract(seat).scale(SLIDE), width, height, blocks, g);
                    if (approach.point().distanceToSqr(slot) > 1e-08) continue;
                    CabinCollision.Step landing =
                        OrientedCabinCollision.step(slot, gravity.scale(MAX_DROP), width, height, blocks, g);
                    if (!landing.grounded() || !supported.test(landing.point())) continue;
                    double distance = landing.point().distanceToSqr(seat);
                    // Distances are squared and compared strictly, so among equally close landings
                    // the first one found in loop order is kept.
                    if (distance < bestDistance) { best = landing.point(); bestDistance = distance; }
                }
            }
        }
        return best;
    }

    private SeatReleaseContact() {}
}
