/*
 * Captures the blocks of a structure around a scanner hit and stores them in a scan tag as a flat
 * int array. capture collects the non-air, fluid-free block states that lie both within a 40-block
 * window around the hit and inside at least one of the structure's piece boxes. It passes them to
 * StructurePreview.mesh and then calls attach on the resulting face list. attach writes six ints
 * per face under "StructurePreview".
 */
package com.obrolio.stellarascent.world.discovery;

import com.obrolio.stellarascent.world.huge.StructurePreview;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Structure geometry captured by the scanner and stored as a packed face preview. */
public final class StructureSurvey {
	public static void attach(CompoundTag scan, List<StructurePreview.Face> faces) {
		// Caps the output at 24576 faces, so the array holds at most 147456 ints, and any faces
		// past the cap are dropped in list order. An empty list writes nothing and leaves any
		// existing key in place.
		int count = Math.min(24576, faces.size());
		if (count == 0) return;
		int[] packed = new int[count * 6];
		int i = 0;
		// Each face fills six consecutive slots in the fixed order x, y, z, side, color, size, so
		// anything reading the array must use the same stride and order.
		for (StructurePreview.Face face : faces.subList(0, count)) { packed[i++] = face.x(); packed[i++] = face.y(); packed[i++] = face.z(); packed[i++] = face.side(); packed[i++] = face.color(); packed[i++] = face.size(); }
		scan.putIntArray("StructurePreview", packed);
	}

	/** Survey a discovered part, without mistaking surrounding terrain for the structure. */
	public static void capture(CompoundTag scan, ServerLevel source, StructureStart start, BlockPos hit) {
		HashMap<Long, BlockState> blocks = new HashMap<>();
		BoundingBox b = start.getBoundingBox();
		// The window runs from hit-20 to hit+19, 40 blocks per axis, clipped to the structure's
		// overall box. For example, hit x=100 with minX 90 gives lx=90 and hx=119 when maxX allows
		// it.
		int lx = Math.max(b.minX(), hit.getX() - 20), hx = Math.min(b.maxX(), hit.getX() + 19);
		int ly = Math.max(b.minY(), hit.getY() - 20), hy = Math.min(b.maxY(), hit.getY() + 19);
		int lz = Math.max(b.minZ(), hit.getZ() - 20), hz = Math.min(b.maxZ(), hit.getZ() + 19);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		List<BoundingBox> pieces = start.getPieces().stream().map(p -> p.getBoundingBox()).toList();
		for (int x = lx; x <= hx; x++) for (int z = lz; z <= hz; z++) {
			// A column whose chunk getChunkNow does not return is skipped rather than loaded.
			LevelChunk chunk = source.getChunkSource().getChunkNow(x >> 4, z >> 4);
			if (chunk == null) continue;
			for (int y = ly; y <= hy; y++) {
				pos.set(x, y, z);
				boolean inside = false;
				// The overall bounding box can enclose gaps between pieces, so testing each piece
				// box keeps surrounding terrain out of the survey.
				for (BoundingBox piece : pieces) if (piece.isInside(pos)) { inside = true; break; }
				if (!inside) continue;
				BlockState state = chunk.getBlockState(pos);
				// The key is the packed long of the reused mutable position, so each block is
				// stored under its own value.
				if (!state.isAir() && state.getFluidState().isEmpty()) blocks.put(pos.asLong(), state);
			}
		}
		attach(scan, StructurePreview.mesh(blocks, source, 0));
	}

	private StructureSurvey() {}
}
