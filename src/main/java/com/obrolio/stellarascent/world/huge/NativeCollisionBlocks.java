/*
 * Lists block positions inside an inclusive box, either the non-air blocks held in a sable
 * sub-level's plot chunks or every cell of a set of section boxes. resident chooses, by the chunk
 * count from queryChunks, between looking chunks up directly and scanning all loaded chunks; both
 * paths feed collect, which walks only non-empty sections clipped to the box. sections precomputes
 * clipped integer ranges and enumerates their cells lazily.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

public final class NativeCollisionBlocks {
	public static Iterable<BlockPos> resident(SubLevel body, BlockPos from, BlockPos to) {
		// Any inverted axis means an empty box.
		if (from.getX() > to.getX() || from.getY() > to.getY() || from.getZ() > to.getZ())
			return List.of();
		ArrayList<BlockPos> blocks = new ArrayList<>();
		var plot = body.getPlot();
		long addressed = queryChunks(from, to);
		// Small queries over a plot with many loaded chunks look their chunks up directly; otherwise scan the loaded chunks.
		if (addressed <= 64 && addressed * 2 < plot.getLoadedChunks().size()) {
			for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++)
				for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
					ChunkPos address = new ChunkPos(x, z);
					var chunk = plot.getChunk(plot.toLocal(address));
					// The slot's chunk is used only when it sits at the requested position;
					// otherwise the address is skipped.
					if (chunk != null && chunk.getPos().equals(address))
						collect(chunk, from, to, blocks);
				}
			return List.copyOf(blocks);
		}
		for (var holder : body.getPlot().getLoadedChunks()) {
			LevelChunk chunk = holder.getChunk();
			ChunkPos chunk_position = chunk.getPos();
			if (chunk_position.getMaxBlockX() < from.getX() || chunk_position.getMinBlockX() > to.getX()
					|| chunk_position.getMaxBlockZ() < from.getZ() || chunk_position.getMinBlockZ() > to.getZ())
				continue;
			collect(chunk, from, to, blocks);
		}
		return List.copyOf(blocks);
	}

	static boolean smallQuery(BlockPos from, BlockPos to) {
		return queryChunks(from, to) <= 64;
	}

	private static long queryChunks(BlockPos from, BlockPos to) {
		// Shifting by 4 floors to chunk coordinates, negatives included (-1 gives chunk -1); long
		// keeps the product from overflowing.
		long width = (long) (to.getX() >> 4) - (from.getX() >> 4) + 1;
		long depth = (long) (to.getZ() >> 4) - (from.getZ() >> 4) + 1;
		// A non-positive span yields Long.MAX_VALUE, so it never counts as small.
		return width <= 0 || depth <= 0 ? Long.MAX_VALUE : width * depth;
	}

	private static void collect(LevelChunk chunk, BlockPos from, BlockPos to, List<BlockPos> blocks) {
		if (to.getY() < chunk.getMinBuildHeight() || from.getY() >= chunk.getMaxBuildHeight())
			return;
		ChunkPos position = chunk.getPos();
		LevelChunkSection[] sections = chunk.getSections();
		// Section indices come from the box's Y range clamped to the build height, then to the
		// array bounds.
		int lowest = Math.max(0, chunk.getSectionIndex(Math.max(from.getY(), chunk.getMinBuildHeight())));
		int highest = Math.min(sections.length - 1,
				chunk.getSectionIndex(Math.min(to.getY(), chunk.getMaxBuildHeight() - 1)));
		for (int i = lowest; i <= highest; i++) {
			if (sections[i].hasOnlyAir())
				continue;
			int section_position = chunk.getSectionYFromSectionIndex(i);
			BlockPos minimum = new BlockPos(Math.max(from.getX(), position.getMinBlockX()),
					Math.max(from.getY(), section_position * 16),
					Math.max(from.getZ(), position.getMinBlockZ()));
			BlockPos maximum = new BlockPos(Math.min(to.getX(), position.getMaxBlockX()),
					Math.min(to.getY(), section_position * 16 + 15),
					Math.min(to.getZ(), position.getMaxBlockZ()));
			// betweenClosed reuses one mutable position, so each kept block is copied with
			// immutable.
			for (BlockPos block : BlockPos.betweenClosed(minimum, maximum)) {
				if (!chunk.getBlockState(block).isAir())
					blocks.add(block.immutable());
			}
		}
	}

	/** Lazily enumerates the blocks of each section clipped to the query bounds. */
	public static Iterable<BlockPos> sections(BlockPos from, BlockPos to, List<AABB> sections) {
		ArrayList<BlockPos[]> ranges = new ArrayList<>();
		for (AABB section : sections) {
			// Box edges become inclusive block ranges: floor of the min, ceil of the max minus
			// one, so 16.0 to 32.0 gives 16..31 and 16.5 to 17.2 gives 16..17.
			int x = Math.max(from.getX(), (int) Math.floor(section.minX));
			int y = Math.max(from.getY(), (int) Math.floor(section.minY));
			int z = Math.max(from.getZ(), (int) Math.floor(section.minZ));
			int xx = Math.min(to.getX(), (int) Math.ceil(section.maxX) - 1);
			int yy = Math.min(to.getY(), (int) Math.ceil(section.maxY) - 1);
			int zz = Math.min(to.getZ(), (int) Math.ceil(section.maxZ) - 1);
			// Boxes that miss the query leave no range.
			if (x <= xx && y <= yy && z <= zz)
				ranges.add(new BlockPos[] {new BlockPos(x, y, z), new BlockPos(xx, yy, zz)});
		}
		// Each iterator call starts a fresh walk over the same ranges.
		return () -> new java.util.Iterator<>() {
			private int range;
			private java.util.Iterator<BlockPos> cells = Collections.emptyIterator();

			@Override
			public boolean hasNext() {
				// Skips empty ranges until one yields a cell or all ranges are used.
				while (!cells.hasNext() && range < ranges.size()) {
					BlockPos[] r = ranges.get(range++);
					cells = BlockPos.betweenClosed(r[0], r[1]).iterator();
				}
				return cells.hasNext();
			}

			@Override
			public BlockPos next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return cells.next().immutable();
			}
		};
	}
	private NativeCollisionBlocks() {
	}
}
