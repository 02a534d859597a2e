package com.obrolio.stellarascent.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

/**
 * Collision/outline shapes of the signal satellite and the asteroid surveyor for every facing and
 * roll, built once at class load from boxes given in the device's own frame.
 */
final class RadioInstrumentShapes {
	// Boxes in pixels about the block centre: x across, y towards the device's top, z towards its
	// front. The back (z = -8) lies on the face the device is mounted on.
	private static final double[][] SATELLITE = {
			{-6.0, -6.0, -8.0, 6.0, 6.0, -6.0},  // mounting plate
			{-3.0, -3.0, -6.0, 3.0, 3.0, 0.0},   // mast housing
			{-7.0, -7.0, 0.0, 7.0, 7.0, 2.0},    // dish
			{-1.0, -1.0, 2.0, 1.0, 1.0, 6.0}};   // feed horn
	private static final double[][] SURVEYOR = {
			{-6.0, -6.0, -8.0, 6.0, 6.0, -6.0},  // mounting plate
			{-5.0, -4.0, -6.0, 5.0, 4.0, 2.0},   // case
			{-3.0, -3.0, 2.0, 3.0, 3.0, 6.0}};   // lens barrel
	// Indexed by instrument (0 satellite, 1 surveyor), facing ordinal, then roll (0-3).
	private static final VoxelShape[][][] SHAPES = new VoxelShape[2][6][4];

	static {
		// All 2 × 6 × 4 = 48 shapes are built here once; shape() only looks them up.
		for (Direction facing : Direction.values())
			for (int roll = 0; roll < 4; roll++) {
				SHAPES[0][facing.ordinal()][roll] = build(SATELLITE, facing, roll);
				SHAPES[1][facing.ordinal()][roll] = build(SURVEYOR, facing, roll);
			}
	}

	private RadioInstrumentShapes() {
	}

	/** The shape for a facing and roll (0-3) of the satellite or, when satellite is false, the surveyor. */
	static VoxelShape shape(boolean satellite, Direction facing, int roll) {
		// roll must be 0–3 and is used as an index directly, so other values throw.
		return SHAPES[satellite ? 0 : 1][facing.ordinal()][roll];
	}

	// Turns each device-frame box into the world frame of this facing and roll.
	private static VoxelShape build(double[][] boxes, Direction facing, int roll) {
		Vector3f front = facing.step();
		Vector3f up = MountableDeviceBlock.up(facing, roll).step();
		// For example, facing NORTH with roll 0 gives front (0,0,-1), up (0,1,0) and across
		// (-1,0,0).
		Vector3f across = new Vector3f(up).cross(front);
		VoxelShape shape = Shapes.empty();
		for (double[] box : boxes) {
			// The starting bounds lie past the far ends, so the first corner replaces both.
			double[] min = {16.0, 16.0, 16.0};
			double[] max = {0.0, 0.0, 0.0};
			for (int corner = 0; corner < 8; corner++) {
				// Bits 0, 1 and 2 of corner choose the min or max of x, y and z, covering all
				// eight corners.
				double x = box[(corner & 1) == 0 ? 0 : 3], y = box[(corner & 2) == 0 ? 1 : 4], z = box[(corner & 4) == 0 ? 2 : 5];
				for (int axis = 0; axis < 3; axis++) {
					// With the NORTH frame above, the plate's z of -8 to -6 lands at world z 16 to
					// 14, on the south face against the supporting block.
					double world = 8.0 + x * across.get(axis) + y * up.get(axis) + z * front.get(axis);
					min[axis] = Math.min(min[axis], world);
					max[axis] = Math.max(max[axis], world);
				}
			}
			// Block.box takes pixels 0–16. Any part outside that range extends the shape past the
			// block.
			shape = Shapes.or(shape, Block.box(min[0], min[1], min[2], max[0], max[1], max[2]));
		}
		return shape.optimize();
	}
}
