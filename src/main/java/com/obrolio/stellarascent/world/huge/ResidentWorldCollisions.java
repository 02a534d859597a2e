/*
 * Gathers the world-space collision shapes of non-air blocks near a query box, reading only chunks
 * the server already holds in full. collect turns the grown box into a chunk range and picks one
 * of two paths: direct chunk lookup for small ranges, or a walk over the resident chunk holders
 * exposed through a mixin accessor. Neither path loads chunks or waits on pending ones.
 * collectChunk then filters each chunk by column bounds, drops all-air and non-overlapping
 * sections, and takes block positions from NativeCollisionBlocks.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.ResidentChunksAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Collision shapes of native terrain in chunks that are currently loaded on the server, enumerated
 * through {@link NativeCollisionBlocks}.
 */
public final class ResidentWorldCollisions {
    /**
     * The box is grown one block on every side so blocks whose shapes extend past their own cell
     * can still be caught. A null entity gets the empty collision context.
     */
    public static Iterable<VoxelShape> collect(ServerLevel level, Entity entity, AABB bounds) {
        ArrayList<VoxelShape> result = new ArrayList<>();
        AABB query = bounds.inflate(1.0);
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        // Flooring before the shift keeps negative coordinates correct: x = -0.5 floors to -1, and
        // -1 >> 4 gives chunk -1.
        int minX = Mth.floor(query.minX) >> 4;
        int maxX = Mth.floor(query.maxX) >> 4;
        int minZ = Mth.floor(query.minZ) >> 4;
        int maxZ = Mth.floor(query.maxZ) >> 4;
        // Small queries look up each covered chunk directly; larger ones scan all resident chunk holders.
        if (((long) maxX - minX + 1L) * ((long) maxZ - minZ + 1L) <= 64L) {
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    if (chunk != null) collectChunk(level, chunk, query, context, result);
                }
            return result;
        }
        // Holders whose full chunk is not ready yield null from getNow and are skipped. Chunks far
        // from the query are rejected by the column test in collectChunk.
        for (ChunkHolder holder : ((ResidentChunksAccess) level.getChunkSource().chunkMap).stellar$residentChunks()) {
            ChunkResult<LevelChunk> available = holder.getFullChunkFuture().getNow(null);
            LevelChunk chunk = available == null ? null : available.orElse(null);
            if (chunk == null) continue;
            collectChunk(level, chunk, query, context, result);
        }
        return result;
    }

    private static void collectChunk(ServerLevel level, LevelChunk chunk, AABB query,
        CollisionContext context, List<VoxelShape> result) {
        ChunkPos position = chunk.getPos();
        // Rejects the chunk when its block columns lie wholly outside the query on x or z.
        if (position.getMaxBlockX() < query.minX || position.getMinBlockX() > query.maxX
            || position.getMaxBlockZ() < query.minZ || position.getMinBlockZ() > query.maxZ) return;
        // Skip all-air sections before enumerating their blocks.
        LevelChunkSection[] sections = chunk.getSections();
        for (int index = 0; index < sections.length; index++) {
            if (sections[index].hasOnlyAir()) continue;
            // A section's base block Y is its section Y index times 16.
            int origin = chunk.getSectionYFromSectionIndex(index) << 4;
            AABB section = new AABB(position.getMinBlockX(), origin, position.getMinBlockZ(),
                position.getMaxBlockX() + 1, origin + 16, position.getMaxBlockZ() + 1);
            if (!section.intersects(query)) continue;
            // Positions come from NativeCollisionBlocks, given the query's corner blocks and this
            // one section box.
            for (BlockPos pos : NativeCollisionBlocks.sections(
                    BlockPos.containing(query.minX, query.minY, query.minZ),
                    BlockPos.containing(query.maxX, query.maxY, query.maxZ), List.of(section))) {
                BlockState state = chunk.getBlockState(pos);
                if (state.isAir()) continue;
                VoxelShape shape = state.getCollisionShape(level, pos, context);
                // Collision shapes are block-local, so each is moved by its block position before
                // being kept, and empty shapes are dropped.
                if (!shape.isEmpty()) result.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
            }
        }
    }

    private ResidentWorldCollisions() {}
}
