/*
 * Clips the sweep to the region and walks the clipped part in slices no longer than one cell. Each
 * cell covered by a slice's bounds is tested once. A cell is kept with fraction 0 if the hull
 * overlaps it at the start, or with the entry fraction SweptBlockContact finds.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/// Lists the 16-block cells a swept hull touches inside a region, ordered by the
/// fraction of the step at which each is first reached.
public final class SweptSectionPath {
	public record Cell(int x, int y, int z) {
		public AABB box() {
			return new AABB(x * 16., y * 16., z * 16., x * 16. + 16., y * 16. + 16., z * 16. + 16.);
		}
	}

	public record Visit(Cell cell, double fraction) {}

	public static List<Visit> visit(AABB hull, Vector3d step, AABB region) {
		double enter = 0, exit = 1;
		for (int a = 0; a < 3; a++) {
			double lo = a == 0 ? hull.minX : a == 1 ? hull.minY : hull.minZ;
			double hi = a == 0 ? hull.maxX : a == 1 ? hull.maxY : hull.maxZ;
			double min = a == 0 ? region.minX : a == 1 ? region.minY : region.minZ;
			double max = a == 0 ? region.maxX : a == 1 ? region.maxY : region.maxZ;
			double v = step.get(a);
			if (Math.abs(v) < 1.0E-12) {
				if (hi <= min || lo >= max) return List.of();
			} else {
				// This works like clipping a ray to slabs. enter is the latest fraction at which
				// every moving axis lies inside the region, and exit is the earliest fraction at
				// which one leaves.
				enter = Math.max(enter, (v > 0 ? min - hi : max - lo) / v);
				exit = Math.min(exit, (v > 0 ? max - lo : min - hi) / v);
			}
		}
		if (enter > exit || exit < 0 || enter > 1) return List.of();
		ArrayList<Visit> result = new ArrayList<>();
		HashSet<Cell> seen = new HashSet<>();
		// Split the in-region part of the sweep into slices of at most one cell length.
		int steps = Math.max(1, (int) Math.ceil((exit - enter) * Math.max(
				Math.abs(step.x), Math.max(Math.abs(step.y), Math.abs(step.z))) / 16.0));
		for (int i = 0; i < steps; i++) {
			double from = enter + (exit - enter) * i / steps;
			double to = enter + (exit - enter) * (i + 1) / steps;
			AABB query = hull.move(step.x * from, step.y * from, step.z * from)
					.expandTowards(step.x * (to - from), step.y * (to - from), step.z * (to - from))
					.intersect(region);
			for (int x = (int) Math.floor(query.minX / 16); x <= (int) Math.floor(query.maxX / 16); x++)
				for (int z = (int) Math.floor(query.minZ / 16); z <= (int) Math.floor(query.maxZ / 16); z++)
					for (int y = (int) Math.floor(query.minY / 16); y <= (int) Math.floor(query.maxY / 16); y++) {
						Cell cell = new Cell(x, y, z);
						// Slices overlap at their edges, so this stops a cell reached by several
						// slices from being tested again.
						if (!seen.add(cell)) continue;
						AABB box = cell.box();
						if (hull.intersects(box)) {
							result.add(new Visit(cell, 0));
							continue;
						}
						SweptBodyContact.Hit hit = SweptBlockContact.cast(hull, step, box);
						if (hit != null) result.add(new Visit(cell, hit.fraction()));
					}
		}
		// List.sort is stable, so cells with equal fractions keep their discovery order.
		result.sort(Comparator.comparingDouble(Visit::fraction));
		return result;
	}

	private SweptSectionPath() {
	}
}
