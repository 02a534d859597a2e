/*
 * Builds a 6-by-4 table of voxel shapes once, in the static initializer, with one shape for each
 * pairing of a facing direction and a roll step, and hands them out through one lookup method.
 * Every entry is a union of eight boxes with the same layout: a 2-pixel plate, a body, two stacked
 * raised layers, two sheets only 0.04 pixels thick, and two side pieces. Across the four rolls of
 * one facing, the plate steps around that facing's axis. For NORTH it sits at the bottom, then at
 * x 0–2, then at the top, then at x 14–16. Nothing writes to the table after initialization, so
 * callers only pass a facing and a roll to shape().
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Package-private and static-only, so the table is built the first time the class is initialized
 * and is then read by code in the same package.
 */
final class SpeedometerShapes {
	// Indexed by facing ordinal, then by roll (0-3).
	private static final VoxelShape[][] SHAPES = new VoxelShape[6][4];

	static {
		// Block.box takes sixteenths of a block, so box(1, 0, 2, 15, 2, 14) spans 0.0625–0.9375 in
		// x, 0–0.125 in y and 0.125–0.875 in z. Shapes.empty() is the neutral first operand that
		// Shapes.or needs before its varargs. optimize() merges the union once here, so later
		// lookups do no shape work.
		SHAPES[Direction.NORTH.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(1.0, 0.0, 2.0, 15.0, 2.0, 14.0), Block.box(2.0, 2.0, 3.0, 14.0, 8.0, 13.0), Block.box(3.0, 8.0, 4.0, 13.0, 8.75, 14.0), Block.box(4.0, 8.75, 5.0, 12.0, 10.0, 13.0), Block.box(5.0, 2.0, 2.96, 11.0, 8.0, 3.0), Block.box(5.0, 2.0, 13.0, 11.0, 8.0, 13.04), Block.box(1.0, 2.0, 4.0, 2.0, 7.0, 12.0), Block.box(14.0, 2.0, 4.0, 15.0, 7.0, 12.0)).optimize();
		// Roll 1 is roll 0 with x and y exchanged. The plate moves to x 0–2, and the raised layers
		// stack toward +x at 8–8.75 and 8.75–10 instead of upward.
		SHAPES[Direction.NORTH.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(0.0, 1.0, 2.0, 2.0, 15.0, 14.0), Block.box(2.0, 2.0, 3.0, 8.0, 14.0, 13.0), Block.box(8.0, 3.0, 4.0, 8.75, 13.0, 14.0), Block.box(8.75, 4.0, 5.0, 10.0, 12.0, 13.0), Block.box(2.0, 5.0, 2.96, 8.0, 11.0, 3.0), Block.box(2.0, 5.0, 13.0, 8.0, 11.0, 13.04), Block.box(2.0, 14.0, 4.0, 7.0, 15.0, 12.0), Block.box(2.0, 1.0, 4.0, 7.0, 2.0, 12.0)).optimize();
		// Roll 2 mirrors roll 0 top to bottom (y becomes 16 − y). The plate lands at y 14–16, and
		// the layer at 8–8.75 becomes 7.25–8, because 16 − 8.75 = 7.25.
		SHAPES[Direction.NORTH.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(1.0, 14.0, 2.0, 15.0, 16.0, 14.0), Block.box(2.0, 8.0, 3.0, 14.0, 14.0, 13.0), Block.box(3.0, 7.25, 4.0, 13.0, 8.0, 14.0), Block.box(4.0, 6.0, 5.0, 12.0, 7.25, 13.0), Block.box(5.0, 8.0, 2.96, 11.0, 14.0, 3.0), Block.box(5.0, 8.0, 13.0, 11.0, 14.0, 13.04), Block.box(14.0, 9.0, 4.0, 15.0, 14.0, 12.0), Block.box(1.0, 9.0, 4.0, 2.0, 14.0, 12.0)).optimize();
		// Roll 3 mirrors roll 1 left to right (x becomes 16 − x). This puts the plate at x 14–16
		// and the raised layers at 7.25–8 and 6–7.25.
		SHAPES[Direction.NORTH.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(14.0, 1.0, 2.0, 16.0, 15.0, 14.0), Block.box(8.0, 2.0, 3.0, 14.0, 14.0, 13.0), Block.box(7.25, 3.0, 4.0, 8.0, 13.0, 14.0), Block.box(6.0, 4.0, 5.0, 7.25, 12.0, 13.0), Block.box(8.0, 5.0, 2.96, 14.0, 11.0, 3.0), Block.box(8.0, 5.0, 13.0, 14.0, 11.0, 13.04), Block.box(9.0, 1.0, 4.0, 14.0, 2.0, 12.0), Block.box(9.0, 14.0, 4.0, 14.0, 15.0, 12.0)).optimize();
		// SOUTH uses the same boxes as NORTH, listed in a different order, which does not change a
		// union. The exception is the two raised layers, which are mirrored about z = 8: z 4–14
		// becomes 2–12 and 5–13 becomes 3–11.
		SHAPES[Direction.SOUTH.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(1.0, 0.0, 2.0, 15.0, 2.0, 14.0), Block.box(2.0, 2.0, 3.0, 14.0, 8.0, 13.0), Block.box(3.0, 8.0, 2.0, 13.0, 8.75, 12.0), Block.box(4.0, 8.75, 3.0, 12.0, 10.0, 11.0), Block.box(5.0, 2.0, 13.0, 11.0, 8.0, 13.04), Block.box(5.0, 2.0, 2.96, 11.0, 8.0, 3.0), Block.box(14.0, 2.0, 4.0, 15.0, 7.0, 12.0), Block.box(1.0, 2.0, 4.0, 2.0, 7.0, 12.0)).optimize();
		// Like NORTH roll 1, the plate sits at x 0–2 and the layers grow toward +x. Their z ranges
		// still use SOUTH's mirrored 2–12 and 3–11.
		SHAPES[Direction.SOUTH.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(0.0, 1.0, 2.0, 2.0, 15.0, 14.0), Block.box(2.0, 2.0, 3.0, 8.0, 14.0, 13.0), Block.box(8.0, 3.0, 2.0, 8.75, 13.0, 12.0), Block.box(8.75, 4.0, 3.0, 10.0, 12.0, 11.0), Block.box(2.0, 5.0, 13.0, 8.0, 11.0, 13.04), Block.box(2.0, 5.0, 2.96, 8.0, 11.0, 3.0), Block.box(2.0, 1.0, 4.0, 7.0, 2.0, 12.0), Block.box(2.0, 14.0, 4.0, 7.0, 15.0, 12.0)).optimize();
		// Upside-down counterpart of SOUTH roll 0, with the plate at y 14–16 and the layers
		// hanging down at 7.25–8 and 6–7.25.
		SHAPES[Direction.SOUTH.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(1.0, 14.0, 2.0, 15.0, 16.0, 14.0), Block.box(2.0, 8.0, 3.0, 14.0, 14.0, 13.0), Block.box(3.0, 7.25, 2.0, 13.0, 8.0, 12.0), Block.box(4.0, 6.0, 3.0, 12.0, 7.25, 11.0), Block.box(5.0, 8.0, 13.0, 11.0, 14.0, 13.04), Block.box(5.0, 8.0, 2.96, 11.0, 14.0, 3.0), Block.box(1.0, 9.0, 4.0, 2.0, 14.0, 12.0), Block.box(14.0, 9.0, 4.0, 15.0, 14.0, 12.0)).optimize();
		// The plate is at x 14–16 with the layers toward −x. This completes SOUTH's four rolls in
		// the same order as NORTH's.
		SHAPES[Direction.SOUTH.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(14.0, 1.0, 2.0, 16.0, 15.0, 14.0), Block.box(8.0, 2.0, 3.0, 14.0, 14.0, 13.0), Block.box(7.25, 3.0, 2.0, 8.0, 13.0, 12.0), Block.box(6.0, 4.0, 3.0, 7.25, 12.0, 11.0), Block.box(8.0, 5.0, 13.0, 14.0, 11.0, 13.04), Block.box(8.0, 5.0, 2.96, 14.0, 11.0, 3.0), Block.box(9.0, 14.0, 4.0, 14.0, 15.0, 12.0), Block.box(9.0, 1.0, 4.0, 14.0, 2.0, 12.0)).optimize();
		// EAST roll 0 is NORTH roll 0 with x and z exchanged, and the raised layers then shifted
		// to x 2–12 and 3–11. The thin sheets now lie at x 2.96–3 and 13–13.04, and the side
		// pieces sit at z 1–2 and 14–15.
		SHAPES[Direction.EAST.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(2.0, 0.0, 1.0, 14.0, 2.0, 15.0), Block.box(3.0, 2.0, 2.0, 13.0, 8.0, 14.0), Block.box(2.0, 8.0, 3.0, 12.0, 8.75, 13.0), Block.box(3.0, 8.75, 4.0, 11.0, 10.0, 12.0), Block.box(13.0, 2.0, 5.0, 13.04, 8.0, 11.0), Block.box(2.96, 2.0, 5.0, 3.0, 8.0, 11.0), Block.box(4.0, 2.0, 1.0, 12.0, 7.0, 2.0), Block.box(4.0, 2.0, 14.0, 12.0, 7.0, 15.0)).optimize();
		// The plate stands at z 14–16, and the layers stack toward −z at 7.25–8 and 6–7.25.
		SHAPES[Direction.EAST.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(2.0, 1.0, 14.0, 14.0, 15.0, 16.0), Block.box(3.0, 2.0, 8.0, 13.0, 14.0, 14.0), Block.box(2.0, 3.0, 7.25, 12.0, 13.0, 8.0), Block.box(3.0, 4.0, 6.0, 11.0, 12.0, 7.25), Block.box(13.0, 5.0, 8.0, 13.04, 11.0, 14.0), Block.box(2.96, 5.0, 8.0, 3.0, 11.0, 14.0), Block.box(4.0, 1.0, 9.0, 12.0, 2.0, 14.0), Block.box(4.0, 14.0, 9.0, 12.0, 15.0, 14.0)).optimize();
		// Upside-down counterpart of EAST roll 0, with the plate at y 14–16.
		SHAPES[Direction.EAST.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(2.0, 14.0, 1.0, 14.0, 16.0, 15.0), Block.box(3.0, 8.0, 2.0, 13.0, 14.0, 14.0), Block.box(2.0, 7.25, 3.0, 12.0, 8.0, 13.0), Block.box(3.0, 6.0, 4.0, 11.0, 7.25, 12.0), Block.box(13.0, 8.0, 5.0, 13.04, 14.0, 11.0), Block.box(2.96, 8.0, 5.0, 3.0, 14.0, 11.0), Block.box(4.0, 9.0, 14.0, 12.0, 14.0, 15.0), Block.box(4.0, 9.0, 1.0, 12.0, 14.0, 2.0)).optimize();
		// The plate stands at z 0–2, and the layers stack toward +z at 8–8.75 and 8.75–10.
		SHAPES[Direction.EAST.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(2.0, 1.0, 0.0, 14.0, 15.0, 2.0), Block.box(3.0, 2.0, 2.0, 13.0, 14.0, 8.0), Block.box(2.0, 3.0, 8.0, 12.0, 13.0, 8.75), Block.box(3.0, 4.0, 8.75, 11.0, 12.0, 10.0), Block.box(13.0, 5.0, 2.0, 13.04, 11.0, 8.0), Block.box(2.96, 5.0, 2.0, 3.0, 11.0, 8.0), Block.box(4.0, 14.0, 2.0, 12.0, 15.0, 7.0), Block.box(4.0, 1.0, 2.0, 12.0, 2.0, 7.0)).optimize();
		// WEST roll 0 matches EAST roll 0 except that the raised layers stay at x 4–14 and 5–13,
		// the plain x–z exchange of NORTH.
		SHAPES[Direction.WEST.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(2.0, 0.0, 1.0, 14.0, 2.0, 15.0), Block.box(3.0, 2.0, 2.0, 13.0, 8.0, 14.0), Block.box(4.0, 8.0, 3.0, 14.0, 8.75, 13.0), Block.box(5.0, 8.75, 4.0, 13.0, 10.0, 12.0), Block.box(2.96, 2.0, 5.0, 3.0, 8.0, 11.0), Block.box(13.0, 2.0, 5.0, 13.04, 8.0, 11.0), Block.box(4.0, 2.0, 14.0, 12.0, 7.0, 15.0), Block.box(4.0, 2.0, 1.0, 12.0, 7.0, 2.0)).optimize();
		// The plate is at z 14–16, as in EAST roll 1, but the layers keep WEST's x ranges 4–14 and
		// 5–13.
		SHAPES[Direction.WEST.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(2.0, 1.0, 14.0, 14.0, 15.0, 16.0), Block.box(3.0, 2.0, 8.0, 13.0, 14.0, 14.0), Block.box(4.0, 3.0, 7.25, 14.0, 13.0, 8.0), Block.box(5.0, 4.0, 6.0, 13.0, 12.0, 7.25), Block.box(2.96, 5.0, 8.0, 3.0, 11.0, 14.0), Block.box(13.0, 5.0, 8.0, 13.04, 11.0, 14.0), Block.box(4.0, 14.0, 9.0, 12.0, 15.0, 14.0), Block.box(4.0, 1.0, 9.0, 12.0, 2.0, 14.0)).optimize();
		// Upside-down counterpart of WEST roll 0.
		SHAPES[Direction.WEST.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(2.0, 14.0, 1.0, 14.0, 16.0, 15.0), Block.box(3.0, 8.0, 2.0, 13.0, 14.0, 14.0), Block.box(4.0, 7.25, 3.0, 14.0, 8.0, 13.0), Block.box(5.0, 6.0, 4.0, 13.0, 7.25, 12.0), Block.box(2.96, 8.0, 5.0, 3.0, 14.0, 11.0), Block.box(13.0, 8.0, 5.0, 13.04, 14.0, 11.0), Block.box(4.0, 9.0, 1.0, 12.0, 14.0, 2.0), Block.box(4.0, 9.0, 14.0, 12.0, 14.0, 15.0)).optimize();
		// The plate is at z 0–2, and the layers keep WEST's x ranges.
		SHAPES[Direction.WEST.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(2.0, 1.0, 0.0, 14.0, 15.0, 2.0), Block.box(3.0, 2.0, 2.0, 13.0, 14.0, 8.0), Block.box(4.0, 3.0, 8.0, 14.0, 13.0, 8.75), Block.box(5.0, 4.0, 8.75, 13.0, 12.0, 10.0), Block.box(2.96, 5.0, 2.0, 3.0, 11.0, 8.0), Block.box(13.0, 5.0, 2.0, 13.04, 11.0, 8.0), Block.box(4.0, 1.0, 2.0, 12.0, 2.0, 7.0), Block.box(4.0, 14.0, 2.0, 12.0, 15.0, 7.0)).optimize();
		// For UP the plate stands upright at z 14–16, spanning y 2–14, and the layers stack toward
		// −z. The following rolls move the plate to x 0–2, z 0–2 and then x 14–16.
		SHAPES[Direction.UP.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(1.0, 2.0, 14.0, 15.0, 14.0, 16.0), Block.box(2.0, 3.0, 8.0, 14.0, 13.0, 14.0), Block.box(3.0, 2.0, 7.25, 13.0, 12.0, 8.0), Block.box(4.0, 3.0, 6.0, 12.0, 11.0, 7.25), Block.box(5.0, 13.0, 8.0, 11.0, 13.04, 14.0), Block.box(5.0, 2.96, 8.0, 11.0, 3.0, 14.0), Block.box(14.0, 4.0, 9.0, 15.0, 12.0, 14.0), Block.box(1.0, 4.0, 9.0, 2.0, 12.0, 14.0)).optimize();
		// The plate is at x 0–2, and the layers stack toward +x at 8–8.75 and 8.75–10.
		SHAPES[Direction.UP.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(0.0, 2.0, 1.0, 2.0, 14.0, 15.0), Block.box(2.0, 3.0, 2.0, 8.0, 13.0, 14.0), Block.box(8.0, 2.0, 3.0, 8.75, 12.0, 13.0), Block.box(8.75, 3.0, 4.0, 10.0, 11.0, 12.0), Block.box(2.0, 13.0, 5.0, 8.0, 13.04, 11.0), Block.box(2.0, 2.96, 5.0, 8.0, 3.0, 11.0), Block.box(2.0, 4.0, 14.0, 7.0, 12.0, 15.0), Block.box(2.0, 4.0, 1.0, 7.0, 12.0, 2.0)).optimize();
		// The plate is at z 0–2, and the layers stack toward +z.
		SHAPES[Direction.UP.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(1.0, 2.0, 0.0, 15.0, 14.0, 2.0), Block.box(2.0, 3.0, 2.0, 14.0, 13.0, 8.0), Block.box(3.0, 2.0, 8.0, 13.0, 12.0, 8.75), Block.box(4.0, 3.0, 8.75, 12.0, 11.0, 10.0), Block.box(5.0, 13.0, 2.0, 11.0, 13.04, 8.0), Block.box(5.0, 2.96, 2.0, 11.0, 3.0, 8.0), Block.box(1.0, 4.0, 2.0, 2.0, 12.0, 7.0), Block.box(14.0, 4.0, 2.0, 15.0, 12.0, 7.0)).optimize();
		// The plate is at x 14–16, and the layers stack toward −x at 7.25–8 and 6–7.25.
		SHAPES[Direction.UP.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(14.0, 2.0, 1.0, 16.0, 14.0, 15.0), Block.box(8.0, 3.0, 2.0, 14.0, 13.0, 14.0), Block.box(7.25, 2.0, 3.0, 8.0, 12.0, 13.0), Block.box(6.0, 3.0, 4.0, 7.25, 11.0, 12.0), Block.box(8.0, 13.0, 5.0, 14.0, 13.04, 11.0), Block.box(8.0, 2.96, 5.0, 14.0, 3.0, 11.0), Block.box(9.0, 4.0, 1.0, 14.0, 12.0, 2.0), Block.box(9.0, 4.0, 14.0, 14.0, 12.0, 15.0)).optimize();
		// DOWN roll 0 starts with the plate at z 0–2 and the layers toward +z, opposite to UP roll
		// 0. The following rolls place the plate at x 14–16, z 14–16 and then x 0–2.
		SHAPES[Direction.DOWN.ordinal()][0] = Shapes.or(Shapes.empty(), Block.box(1.0, 2.0, 0.0, 15.0, 14.0, 2.0), Block.box(2.0, 3.0, 2.0, 14.0, 13.0, 8.0), Block.box(3.0, 4.0, 8.0, 13.0, 14.0, 8.75), Block.box(4.0, 5.0, 8.75, 12.0, 13.0, 10.0), Block.box(5.0, 2.96, 2.0, 11.0, 3.0, 8.0), Block.box(5.0, 13.0, 2.0, 11.0, 13.04, 8.0), Block.box(14.0, 4.0, 2.0, 15.0, 12.0, 7.0), Block.box(1.0, 4.0, 2.0, 2.0, 12.0, 7.0)).optimize();
		// The plate is at x 14–16, and the layers stack toward −x.
		SHAPES[Direction.DOWN.ordinal()][1] = Shapes.or(Shapes.empty(), Block.box(14.0, 2.0, 1.0, 16.0, 14.0, 15.0), Block.box(8.0, 3.0, 2.0, 14.0, 13.0, 14.0), Block.box(7.25, 4.0, 3.0, 8.0, 14.0, 13.0), Block.box(6.0, 5.0, 4.0, 7.25, 13.0, 12.0), Block.box(8.0, 2.96, 5.0, 14.0, 3.0, 11.0), Block.box(8.0, 13.0, 5.0, 14.0, 13.04, 11.0), Block.box(9.0, 4.0, 14.0, 14.0, 12.0, 15.0), Block.box(9.0, 4.0, 1.0, 14.0, 12.0, 2.0)).optimize();
		// The plate is at z 14–16, and the layers stack toward −z.
		SHAPES[Direction.DOWN.ordinal()][2] = Shapes.or(Shapes.empty(), Block.box(1.0, 2.0, 14.0, 15.0, 14.0, 16.0), Block.box(2.0, 3.0, 8.0, 14.0, 13.0, 14.0), Block.box(3.0, 4.0, 7.25, 13.0, 14.0, 8.0), Block.box(4.0, 5.0, 6.0, 12.0, 13.0, 7.25), Block.box(5.0, 2.96, 8.0, 11.0, 3.0, 14.0), Block.box(5.0, 13.0, 8.0, 11.0, 13.04, 14.0), Block.box(1.0, 4.0, 9.0, 2.0, 12.0, 14.0), Block.box(14.0, 4.0, 9.0, 15.0, 12.0, 14.0)).optimize();
		// This is the last of the 24 assignments. Every cell of the 6-by-4 table is now filled, so
		// shape() never returns null for a valid roll.
		SHAPES[Direction.DOWN.ordinal()][3] = Shapes.or(Shapes.empty(), Block.box(0.0, 2.0, 1.0, 2.0, 14.0, 15.0), Block.box(2.0, 3.0, 2.0, 8.0, 13.0, 14.0), Block.box(8.0, 4.0, 3.0, 8.75, 14.0, 13.0), Block.box(8.75, 5.0, 4.0, 10.0, 13.0, 12.0), Block.box(2.0, 2.96, 5.0, 8.0, 3.0, 11.0), Block.box(2.0, 13.0, 5.0, 8.0, 13.04, 11.0), Block.box(2.0, 4.0, 1.0, 7.0, 12.0, 2.0), Block.box(2.0, 4.0, 14.0, 7.0, 12.0, 15.0)).optimize();
	}

	/**
	 * Private and empty, so no instance can be made and the class only serves its static table.
	 */
	private SpeedometerShapes() {
	}

	/**
	 * roll must be in 0–3. Any other value, including a negative one, throws
	 * ArrayIndexOutOfBoundsException because nothing clamps or wraps it, and a null facing fails
	 * on ordinal().
	 */
	static VoxelShape shape(Direction facing, int roll) {
		// Each call returns the same prebuilt instance rather than a new shape. The row is keyed
		// by ordinal(), just as in the initializer, so lookups match the stored entries whatever
		// order Direction declares its constants in.
		return SHAPES[facing.ordinal()][roll];
	}
}
