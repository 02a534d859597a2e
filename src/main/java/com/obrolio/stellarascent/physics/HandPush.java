package com.obrolio.stellarascent.physics;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sable transforms and escape search for a held handle. */
public final class HandPush {
	/** The sub-level owning the plot at {@code pos}, or null when there is none. */
	public static SubLevel body(Level level, BlockPos pos) {
		SubLevelContainer c = SubLevelContainer.getContainer(level);
		// Plots are keyed by chunk, so any position inside the chunk finds the same plot.
		LevelPlot plot = c == null ? null : c.getPlot(new ChunkPos(pos));
		return plot == null ? null : plot.getSubLevel();
	}
	/** Local to world coordinates through the body's logical pose; unchanged without a body. */
	public static Vec3 world(SubLevel body, Vec3 local) {
		return body == null ? local : body.logicalPose().transformPosition(local);
	}

	/** Inverse of {@link #world}. */
	public static Vec3 local(SubLevel body, Vec3 world) {
		return body == null ? world : body.logicalPose().transformPositionInverse(world);
	}
	public static Vec3 normal(SubLevel body, Direction face) {
		Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
		// The origin is subtracted so only rotation is applied to the normal, never translation.
		return body == null ? n : world(body, n).subtract(world(body, Vec3.ZERO)).normalize();
	}

	/** True if no block collision shape intersects the box at {@code feet}. */
	public static boolean clear(Level level, Vec3 feet, double half, double height) {
		// Deflating by 1e-4 lets a box resting exactly on a surface count as clear.
		AABB box = CabinCollision.box(feet, half, height).deflate(1.0e-4);
		for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
			if (!level.hasChunkAt(pos)) {
				// Unloaded chunks count as blocked.
				return false;
			}
			for (AABB shape : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs())
				if (shape.move(pos).intersects(box)) return false;
		}
		return true;
	}

	/** First clear position found stepping out along each direction in 0.125 steps up to 4 blocks, or null. */
	public static Vec3 escape(Level level, Vec3 feet, double half, double height) {
		if (clear(level, feet, half, height)) return feet;
		// Distances are the outer loop, so the nearest clear spot in any direction wins over a
		// farther one. That makes 32 steps times 6 directions.
		for (double d = 0.125; d <= 4; d += 0.125) for (Direction face : Direction.values()) {
			Vec3 target = feet.add(Vec3.atLowerCornerOf(face.getNormal()).scale(d));
			if (clear(level, target, half, height)) return target;
		}
		return null;
	}

	private HandPush() {}
}
