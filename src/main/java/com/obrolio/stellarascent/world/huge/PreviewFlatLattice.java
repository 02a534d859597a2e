/*
 * Indexes a width×width grid of 4-block cells that starts at cell (firstX, firstZ). index shifts
 * block coordinates right by 2, which floors them, so block -1 falls in cell -1; it returns
 * x*size+z, or -1 outside the grid. cached computes a missing value once at the cell's corner
 * block and records that it is present. rebase clears presence but leaves the old values in place.
 * For example, with first cell (0,0) and width 4, block (9,14) maps to cell (2,3), id 11, which is
 * sampled at (8,0,12).
 */
package com.obrolio.stellarascent.world.huge;

import java.util.BitSet;

final class PreviewFlatLattice {
	private int firstX, firstZ;
	private final int size;
	private final double[] values;
	private long valid;
	private final BitSet extended;

	PreviewFlatLattice(int firstX, int firstZ, int width) {
		this.firstX = firstX; this.firstZ = firstZ; size = width; values = new double[width * width];
		// Small lattices track filled cells in a single long; larger ones need a BitSet.
		extended = values.length > Long.SIZE ? new BitSet(values.length) : null;
	}

	int index(int blockX, int blockZ) {
		int x = (blockX >> 2) - firstX, z = (blockZ >> 2) - firstZ;
		return x >= 0 && z >= 0 && x < size && z < size ? x * size + z : -1;
	}

	double cached(int id, Sampler delegate) {
		// Width 8 gives exactly 64 cells and still uses the long mask, so ids 0..63 stay within 1L
		// << id.
		boolean present = extended == null ? (valid & 1L << id) != 0L : extended.get(id);
		if (!present) {
			values[id] = delegate.compute(firstX + id / size << 2, 0, firstZ + id % size << 2);
			if (extended == null) valid |= 1L << id; else extended.set(id);
		}
		return values[id];
	}

	double sample(int x, int y, int z, Sampler delegate) {
		int id = index(x, z); return id < 0 ? delegate.compute(x, y, z) : cached(id, delegate);
	}

	void rebase(int originX, int originZ) {
		firstX = originX; firstZ = originZ; valid = 0;
		if (extended != null) extended.clear();
	}

	interface Sampler { double compute(int x, int y, int z); }
}
