/*
 * Static checks over section indices and per-row bitmaps that decide whether enough terrain is
 * compiled. Integer.MIN_VALUE stands for no known ground.
 */
package com.obrolio.stellarascent.client;

import java.util.BitSet;
import java.util.function.IntPredicate;

public final class NativeTerrainCoverage {
	public static boolean ready(int[] sections, IntPredicate compiled) {
		// An empty section list is treated as not ready rather than trivially ready.
		if (sections.length == 0) return false;
		for (int section : sections) if (!compiled.test(section)) return false;
		return true;
	}

	/** Every solid section from the ground upward must be compiled, and the ground must be among them. */
	public static boolean surfaceReady(
			int[] sections, int ground, IntPredicate compiled) {
		if (ground == Integer.MIN_VALUE) return false;
		boolean floorSeen = false;
		for (int section : sections) {
			if (section < ground) continue;
			if (!compiled.test(section)) return false;
			if (section == ground) floorSeen = true;
		}
		return floorSeen;
	}

	/** Like surfaceReady, but starting from the lowest exposed ground of the neighbourhood. */
	public static boolean exteriorReady(
			int[] sections, int ground, int exposedGround, IntPredicate compiled) {
		if (ground == Integer.MIN_VALUE) return false;
		// With no exposed ground known, every section must be compiled.
		if (exposedGround == Integer.MIN_VALUE) return ready(sections, compiled);
		boolean floorSeen = false;
		for (int section : sections) {
			if (section < exposedGround) continue;
			if (!compiled.test(section)) return false;
			// The floor that must be seen is still the column's own ground, while compilation is
			// required from the lower exposed ground upward.
			if (section == ground) floorSeen = true;
		}
		return floorSeen;
	}

	static int exposedGround(int own, int west, int east, int north, int south) {
		return Math.min(own, Math.min(Math.min(west, east), Math.min(north, south)));
	}

	static boolean lowerFacesReady(int[] sections, int ground, int exposed, IntPredicate compiled) {
		for (int section : sections) {
			// Checks only sections below ground, limited to those at or above the exposed ground
			// when one is known.
			if (section >= ground || exposed != Integer.MIN_VALUE && section < exposed) continue;
			if (!compiled.test(section)) return false;
		}
		return true;
	}

	static boolean rectangle(int[] rows, int minX, int minZ, int maxX, int maxZ) {
		if (rows == null || minX < 0 || minZ < 0 || maxX < minX || maxZ < minZ
				|| maxX >= 32 || maxZ >= rows.length) {
			return false;
		}
		// Builds bits minX to maxX, e.g. minX 2 and maxX 4 give 0xFFFFFFFF >>> 29 = 0b111, shifted
		// to 0b11100; the unsigned widening keeps bit 31 from sign-extending.
		long bits = 0xFFFF_FFFFL >>> (31 - (maxX - minX)) << minX;
		for (int z = minZ; z <= maxZ; z++) {
			if ((Integer.toUnsignedLong(rows[z]) & bits) != bits) return false;
		}
		return true;
	}

	static boolean rectangle(BitSet[] rows, int minX, int minZ, int maxX, int maxZ) {
		if (rows == null || minX < 0 || minZ < 0 || maxX < minX || maxZ < minZ
				|| maxZ >= rows.length) return false;
		for (int z = minZ; z <= maxZ; z++) {
			// A clear bit at or before maxX is a gap in the row, and a missing row also fails.
			if (rows[z] == null || rows[z].nextClearBit(minX) <= maxX) return false;
		}
		return true;
	}

	private NativeTerrainCoverage() {
	}
}
