/*
 * Collects the positions of loaded wires reachable from the starts, in visit order, and stops once
 * cap positions are held.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

/** Breadth-first walk over loaded wires that list each other as connections. */
public final class LoadedWireGraph {
	public static Set<BlockPos> reachable(Collection<BlockPos> starts, Function<BlockPos, AutopilotWire> loaded, int cap) {
		ArrayDeque<BlockPos> pending = new ArrayDeque<>(starts);
		LinkedHashSet<BlockPos> component = new LinkedHashSet<>();
		while (!pending.isEmpty() && component.size() < cap) {
			BlockPos pos = pending.removeFirst();
			if (component.contains(pos)) continue;
			AutopilotWire wire = loaded.apply(pos);
			// Positions for which loaded returns null, starts included, are left out of the
			// result.
			if (wire == null) continue;
			component.add(pos);
			for (BlockPos next : wire.stellar$connections()) {
				if (component.contains(next)) continue;
				AutopilotWire other = loaded.apply(next);
				// A link is followed only when both wires list each other; a one-sided connection
				// is ignored.
				if (other != null && other.stellar$connections().contains(pos)) pending.add(next);
			}
		}
		return component;
	}

	private LoadedWireGraph() {}
}
