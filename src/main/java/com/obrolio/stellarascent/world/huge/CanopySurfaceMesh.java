/*
 * Builds a terrain mesh with tree canopies. Ground heights go through TerracedSurfaceMesh, and
 * then for each grid cell the method appends boxes for the leaf volume, for layered leaf slabs and
 * for a thin trunk post. Each box is a triangle list with a shaded color per vertex. The shorter
 * overloads pass all-zero topLayers and all-false snowLeaves. Inputs are per vertex, and each cell
 * reads the vertex at its lower corner.
 */
package com.obrolio.stellarascent.world.huge;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/** A bounded canopy prescription merged with the exact terraced ground surface. */
public final class CanopySurfaceMesh {
	/** Builds without layer patterns. */
	public static TerracedSurfaceMesh.Mesh build(final int grid, final int spacingMeters,
			final float[] centerHeights, final int[] colors, final float[] canopyTops,
			final int[] leafColors, final float[] trunkTops, final int[] trunkColors) {
		return build(grid, spacingMeters, centerHeights, colors, canopyTops, leafColors,
				trunkTops, trunkColors, new long[centerHeights.length]);
	}

	public static TerracedSurfaceMesh.Mesh build(final int grid, final int spacingMeters,
			final float[] centerHeights, final int[] colors, final float[] canopyTops,
			final int[] leafColors, final float[] trunkTops, final int[] trunkColors,
			final long[] topLayers) {
		return build(grid, spacingMeters, centerHeights, colors, canopyTops, leafColors,
				trunkTops, trunkColors, topLayers, new boolean[centerHeights.length]);
	}

	/** {@code trunkTops} is the lower collar/trunk top, not the leaf top. */
	public static TerracedSurfaceMesh.Mesh build(final int grid, final int spacingMeters,
			final float[] centerHeights, final int[] colors, final float[] canopyTops,
			final int[] leafColors, final float[] trunkTops, final int[] trunkColors,
			final long[] topLayers, final boolean[] snowLeaves) {
		final int vertices = (grid + 1) * (grid + 1);
		// Every array needs (grid+1)^2 entries, for example 25 when grid is 4.
		if (centerHeights.length != vertices || colors.length != vertices
				|| canopyTops.length != vertices || leafColors.length != vertices
				|| trunkTops.length != vertices || trunkColors.length != vertices
				|| topLayers.length != vertices || snowLeaves.length != vertices)
			throw new IllegalArgumentException("Canopy grid");
		final var land = centerHeights.clone();
		final var landColors = colors.clone();
		// Where the trunk top reaches the canopy top there is no leaf volume, so the ground vertex
		// takes the canopy height and leaf color instead.
		for (int index = 0; index < vertices; index++)
			if (trunkTops[index] >= canopyTops[index]) {
				land[index] = canopyTops[index];
				landColors[index] = leafColors[index];
			}
		final var base = TerracedSurfaceMesh.build(grid, spacingMeters, land, landColors);
		final var values = new FloatArrayList(base.vertices());
		final var materials = new IntArrayList(base.colors());
		for (int z = 0; z < grid; z++)
			for (int x = 0; x < grid; x++) {
				final int index = z * (grid + 1) + x;
				// Leaves span from the higher of ground and trunk top up to the canopy top, and
				// empty spans are skipped.
				final float low = Math.max(centerHeights[index], trunkTops[index]);
				final float high = canopyTops[index];
				if (low >= high)
					continue;
				// With no layer bits, the leaves form one solid box whose top face turns white
				// when snowLeaves is set.
				if (topLayers[index] == 0L)
					box(values, materials, x * spacingMeters, low, z * spacingMeters,
							(x + 1) * spacingMeters, high, (z + 1) * spacingMeters,
							leafColors[index], snowLeaves[index] ? 0xf0f5f5 : leafColors[index]);
				else for (int layer = 0; layer < Long.SIZE; layer++) {
					if ((topLayers[index] & (1L << layer)) == 0L) continue;
					final int first = layer;
					while (layer < Long.SIZE && (topLayers[index] & (1L << layer)) != 0L) layer++;
					final float topLayer = high - 2 * first;
					final float floor = Math.max(centerHeights[index], high - 2 * layer);
					if (topLayer > floor)
						box(values, materials, x * spacingMeters, floor, z * spacingMeters,
								(x + 1) * spacingMeters, topLayer, (z + 1) * spacingMeters,
								leafColors[index], snowLeaves[index] && first == 0 ? 0xf0f5f5 : leafColors[index]);
				}
				// The trunk is a 1x1 post in the cell's far corner, running from the ground to
				// low, and is drawn only when trunkColors is nonzero.
				if (trunkColors[index] != 0 && low > centerHeights[index])
					box(values, materials, (x + 1) * spacingMeters - 1, centerHeights[index],
							(z + 1) * spacingMeters - 1, (x + 1) * spacingMeters,
							low, (z + 1) * spacingMeters, trunkColors[index]);
			}
		return new TerracedSurfaceMesh.Mesh(values.toFloatArray(), materials.toIntArray());
	}

	private static void box(final FloatArrayList values, final IntArrayList materials,
			final float x0, final float y0, final float z0,
			final float x1, final float y1, final float z1, final int color) {
		box(values, materials, x0, y0, z0, x1, y1, z1, color, color);
	}

	private static void box(final FloatArrayList values, final IntArrayList materials,
			final float x0, final float y0, final float z0,
			final float x1, final float y1, final float z1, final int color,
			final int topColor) {
		// The first four corners lie on the y0 plane and the last four on y1. Face 0 is the top,
		// face 1 the bottom, faces 2 and 3 are the z sides and faces 4 and 5 the x sides.
		final float[][] p = {
				{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1},
				{x0, y1, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y1, z1} };
		final int[][] faces = {
				{4, 7, 6, 5}, {0, 1, 2, 3}, {0, 4, 5, 1},
				{3, 2, 6, 7}, {0, 3, 7, 4}, {1, 5, 6, 2} };
		for (int side = 0; side < faces.length; side++)
			for (final int vertex : new int[] {0, 1, 2, 0, 2, 3}) {
				final var offset = p[faces[side][vertex]];
				values.add(offset[0]);
				values.add(offset[1]);
				values.add(offset[2]);
				final var sideColor = side == 0 ? topColor : color;
				// Shading is 1.0 for the top, 0.5 for the bottom, 0.8 for the z sides and 0.6 for
				// the x sides.
				final var shade = side == 0 ? 1.0 : side == 1 ? 0.5
						: side < 4 ? 0.8 : 0.6;
				materials.add(SurfaceColors.albedo(sideColor, shade));
			}
	}

	private CanopySurfaceMesh() {
	}
}
