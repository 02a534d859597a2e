/*
 * Decides whether a position is buried in solid ground by scanning the origin and the seven blocks
 * below it. Obsidian at the origin or directly beneath it returns false at once. The column counts
 * as embedded when all eight blocks are full-collision and free of fluid, or when the scan reaches
 * a chunk that is not loaded.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Terrain-containment rule for immovable celestial-body assembly. */
public final class CelestialAssemblyPolicy {
	public static boolean embeddedInGround(final Level level, final BlockPos origin) {
		if (level.getBlockState(origin).is(Blocks.OBSIDIAN)
				|| level.getBlockState(origin.below()).is(Blocks.OBSIDIAN))
			return false;
		for (int depth = 0; depth < 8; depth++) {
			final var pos = origin.below(depth);
			final var subLevel = Sable.HELPER.getContaining(level, Vec3.atCenterOf(pos));
			// Positions inside a Sable sub-level are checked against the chunk in that sub-level's
			// plot coordinates rather than the level's own chunk.
			if (subLevel != null) {
				final var local = subLevel.getPlot().toLocal(new ChunkPos(pos));
				if (subLevel.getPlot().getChunk(local) == null)
					return true;
			} else if (!level.hasChunkAt(pos)) {
				return true;
			}
			final var state = level.getBlockState(pos);
			// Any air, fluid or partial block ends the scan with false.
			if (state.isAir() || !state.getFluidState().isEmpty()
					|| !state.isCollisionShapeFullBlock(level, pos))
				return false;
		}
		return true;
	}

	private CelestialAssemblyPolicy() {
	}
}
