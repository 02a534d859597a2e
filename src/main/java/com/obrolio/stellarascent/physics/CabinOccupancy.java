/*
 * Tests a hull box against the oriented cabin body box, growing the hull by 1e-4 so that boxes
 * which only touch still count as overlapping.
 */
package com.obrolio.stellarascent.physics;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Whether a hull overlaps an oriented cabin body box. */
public final class CabinOccupancy {
    public static boolean overlaps(AABB hull, Vec3 feet, double width, double height, Direction down) {
        return hull.inflate(1.0e-4).intersects(OrientedCabinCollision.box(feet, width, height, down));
    }

    private CabinOccupancy() {
    }
}
