/*
 * Gives furniture block states a MOUNT direction and a ROLL of 0 to 3 quarter turns, and turns the
 * pair into a quaternion. The quaternion is GravityCollisionFrame's orientation for the opposite
 * of MOUNT, with a Y rotation for the roll. That rotation is used to map directions, to solve a
 * state from wanted up and front axes (orient, and wrench on top of it), and to transform points
 * and collision shapes about the block centre. seat finds the furniture state under a seated
 * rider.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.GravityCollisionFrame;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** Mount direction and roll of furniture block states, as a gravity collision frame rotation. */
public final class FurnitureOrientation {
    public static final DirectionProperty MOUNT = DirectionProperty.create("stellar_mount");
    public static final IntegerProperty ROLL = IntegerProperty.create("stellar_roll",0,3);

    public static Quaterniond rotation(BlockState state) {
        return rotation(state.getValue(MOUNT),state.getValue(ROLL));
    }

    public static Quaterniond rotation(Direction mount, int roll) {
        // JOML's rotateY post-multiplies, so the roll turns vectors about the local Y axis before
        // the mount orientation is applied.
        return GravityCollisionFrame.orientation(mount.getOpposite())
            .rotateY(roll * Math.PI / 2.0);
    }

    public static Direction map(Quaterniondc rotation, Direction direction) {
        Vector3d v = rotation.transform(new Vector3d(
            direction.getStepX(),direction.getStepY(),direction.getStepZ()));
        // getNearest snaps the rotated vector to the closest axis direction, which absorbs
        // floating-point error from the quaternion.
        return Direction.getNearest(v.x,v.y,v.z);
    }

    /**
     * Tries the four rolls for the given mount and keeps the first one whose rotated NORTH equals
     * front. It throws when none of the four rolls matches.
     */
    public static BlockState orient(BlockState state, Direction up, Direction front) {
        for (int roll = 0; roll < 4; roll++)
            if (map(rotation(up,roll),Direction.NORTH) == front)
                return state.setValue(MOUNT,up).setValue(ROLL,roll);
        throw new IllegalArgumentException("Furniture axes");
    }

    public static BlockState wrench(BlockState state, Direction face) {
        Quaterniond current = rotation(state);
        // The current up and current front are both turned clockwise about the clicked face's
        // axis, and the state is then solved again from the turned pair.
        return orient(state,map(current,Direction.UP).getClockWise(face.getAxis()),
            map(current,Direction.NORTH).getClockWise(face.getAxis()));
    }

    /**
     * The cabin point is in block-local units and is rotated about the block centre (0.5, 0.5,
     * 0.5).
     */
    public static Vec3 point(BlockState state, Vec3 cabinPoint) {
        Vector3d rotated = rotation(state).transform(new Vector3d(
            cabinPoint.x - .5,cabinPoint.y - .5,cabinPoint.z - .5));
        return new Vec3(rotated.x + .5,rotated.y + .5,rotated.z + .5);
    }

    public static VoxelShape shape(BlockState state, VoxelShape cabinShape) {
        // The upright, unrolled state skips the transform and returns the cabin shape as given.
        if (state.getValue(MOUNT) == Direction.UP && state.getValue(ROLL) == 0) return cabinShape;
        VoxelShape result = Shapes.empty();
        for (AABB box : cabinShape.toAabbs()) {
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
            // The bits of the corner index pick min or max on each axis; for example, corner 5
            // (binary 101) is maxX, minY, maxZ. The bounding box of all eight rotated corners
            // becomes the new box.
            for (int corner = 0; corner < 8; corner++) {
                Vec3 point = point(state,new Vec3(
                    (corner & 1) == 0 ? box.minX : box.maxX,
                    (corner & 2) == 0 ? box.minY : box.maxY,
                    (corner & 4) == 0 ? box.minZ : box.maxZ));
                min.min(new Vector3d(point.x,point.y,point.z));
                max.max(new Vector3d(point.x,point.y,point.z));
            }
            result = Shapes.or(result,Shapes.create(min.x,min.y,min.z,max.x,max.y,max.z));
        }
        return result;
    }

    public static BlockState seat(Entity rider) {
        // Returns null when there is no rider, when the rider's vehicle is not a Create
        // SeatEntity, or when the block at the seat lacks MOUNT.
        Entity vehicle = rider == null ? null : rider.getVehicle();
        if (!(vehicle instanceof SeatEntity)) return null;
        BlockState state = vehicle.level().getBlockState(vehicle.blockPosition());
        return state.hasProperty(MOUNT) ? state : null;
    }

    private FurnitureOrientation() {
    }
}
