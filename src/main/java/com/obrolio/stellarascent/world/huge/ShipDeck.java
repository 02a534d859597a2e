/*
 * Gathers a ship's block collision shapes around a ship-local point and uses them to find where a
 * player-sized box can stand. shapes builds the list once, and supported tests a thin slab under
 * the feet against that list. dismount and stepDown each take candidate heights from the tops of
 * those boxes, require support there, and reject any candidate whose slightly shrunk player box
 * from CabinCollision.box overlaps a shape. All positions are in the ship's own block space, read
 * through ship.getLevel(), and no state is kept between calls.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinCollision;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Standing-support queries against a ship's block collision. */
public final class ShipDeck {
    /** Collision shapes of the ship blocks around a ship-local foot position. */
    public static List<VoxelShape> shapes(SubLevel ship, Vec3 feet) {
        ArrayList<VoxelShape> result = new ArrayList<>();
        BlockPos center = BlockPos.containing(feet);
        // Scans a 7×7×7 block region: x and z from -3 to +3 and y from -2 to +4 around the block
        // containing the feet, so 343 positions are read each call.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-3, -2, -3), center.offset(3, 4, 3))) {
            VoxelShape shape = ship.getLevel().getBlockState(pos)
                    .getCollisionShape(ship.getLevel(), pos);
            if (!shape.isEmpty()) {
                // Block collision shapes are local to their block, so each is moved to its block
                // position to make every entry comparable in one shared space.
                result.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
        return result;
    }

    /** True when a thin box just under the feet touches any of the shapes. */
    public static boolean supported(Vec3 feet, double width, List<VoxelShape> shapes) {
        // The sole covers 90% of the width in x and z, so width 0.6 gives a 0.54-wide box. It runs
        // from 0.12 below the feet to 0.01 above, so a surface up to 0.12 below the feet still
        // counts as support.
        AABB sole = new AABB(
                feet.x - width * 0.45,
                feet.y - 0.12,
                feet.z - width * 0.45,
                feet.x + width * 0.45,
                feet.y + 0.01,
                feet.z + width * 0.45);
        for (VoxelShape shape : shapes) {
            if (Shapes.joinIsNotEmpty(Shapes.create(sole), shape, net.minecraft.world.phys.shapes.BooleanOp.AND)) {
                return true;
            }
        }
        return false;
    }

    /** Finds the nearest supported, unobstructed standing spot within three blocks of a seat, or null. */
    public static Vec3 dismount(SubLevel ship, Vec3 seat, double width, double height) {
        List<VoxelShape> shapes = shapes(ship, seat);
        Vec3 best = null;
        double distance = Double.POSITIVE_INFINITY;
        // Candidates are block-centre columns in a 5×5 grid around the seat's column, each tried
        // at the top height of every collision box in the list.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                for (VoxelShape shape : shapes) {
                    for (AABB box : shape.toAabbs()) {
                        // Example: a seat at (10.3, 64.5, -2.7) floors to 10 and -3, so the
                        // candidate centres are 10.5+x and -2.5+z.
                        Vec3 p = new Vec3(Math.floor(seat.x) + 0.5 + x, box.maxY, Math.floor(seat.z) + 0.5 + z);
                        double d = p.distanceToSqr(seat);
                        // A squared distance over 9 is more than three blocks away. A distance
                        // equal to the best so far is skipped, so among equal distances the first
                        // candidate found is kept. Unsupported heights taken from boxes in other
                        // columns are dropped here.
                        if (d > 9.0 || d >= distance || !supported(p, width, shapes)) {
                            continue;
                        }
                        // Shrinking the box by 1e-5 on every side keeps surfaces it only touches,
                        // such as the floor it rests on, from counting as an obstruction.
                        VoxelShape player = Shapes.create(CabinCollision.box(p, width, height).deflate(1.0E-5));
                        boolean clear = true;
                        for (VoxelShape obstacle : shapes) {
                            if (Shapes.joinIsNotEmpty(player, obstacle, net.minecraft.world.phys.shapes.BooleanOp.AND)) {
                                clear = false;
                                break;
                            }
                        }
                        if (clear) {
                            best = p;
                            distance = d;
                        }
                    }
                }
            }
        }
        // Stays null when no candidate is within range, supported and clear.
        return best;
    }

    /** Lowers unsupported feet to the nearest clear supporting top a short drop below them. */
    public static Vec3 stepDown(
            Vec3 feet, double width, double height, List<VoxelShape> shapes) {
        // Feet that are already supported are returned unchanged, without searching.
        if (supported(feet, width, shapes)) {
            return feet;
        }
        Vec3 best = feet;
        // Only drops smaller than this are settled; larger gaps are left alone.
        double drop = 0.601;
        for (VoxelShape shape : shapes) {
            for (AABB box : shape.toAabbs()) {
                // drop also holds the best gap accepted so far, and it shrinks with each accepted
                // top, so the nearest clear top below wins. Example with feet at y 65.0: a top at
                // 64.5 (gap 0.5) is taken, then a top at 64.8 (gap 0.2) replaces it, while a top
                // at 64.3 (gap 0.7) never qualifies.
                double d = feet.y - box.maxY;
                // Tops at or above the feet are excluded, so this method only ever lowers the
                // feet.
                if (d <= 0.0 || d >= drop) {
                    continue;
                }
                // Only the height changes; the feet keep their x and z.
                Vec3 p = new Vec3(feet.x, box.maxY, feet.z);
                if (!supported(p, width, shapes)) {
                    continue;
                }
                VoxelShape player = Shapes.create(CabinCollision.box(p, width, height).deflate(1.0E-5));
                boolean clear = true;
                for (VoxelShape obstacle : shapes) {
                    if (Shapes.joinIsNotEmpty(player, obstacle, net.minecraft.world.phys.shapes.BooleanOp.AND)) {
                        clear = false;
                        break;
                    }
                }
                if (clear) {
                    best = p;
                    drop = d;
                }
            }
        }
        // The original feet are returned when no top qualifies.
        return best;
    }

    private ShipDeck() {}
}
