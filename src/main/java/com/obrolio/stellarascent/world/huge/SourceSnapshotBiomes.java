package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.mixin.ResidentChunksAccess;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Biome lookups for a source column being generated: the column answers for
 * itself, resident neighbours that have reached BIOMES answer for theirs, and
 * everything else falls back to the level's uncached noise biome.
 */
final class SourceSnapshotBiomes {
    static BiomeManager of(ServerLevel level, ChunkAccess column) {
        return level.getBiomeManager().withDifferentSource((x, y, z) -> {
            // Noise biome coordinates are quarter blocks, so shifting by two gives the chunk
            // coordinate.
            int cx = x >> 2, cz = z >> 2;
            if (column.getPos().x == cx && column.getPos().z == cz)
                return column.getNoiseBiome(x, y, z);
            // Only chunks already resident are consulted; no chunk is loaded or generated here.
            var holder = ((ResidentChunksAccess) level
                    .getChunkSource().chunkMap).stellar$residentChunk(ChunkPos.asLong(cx, cz));
            ChunkAccess other = holder == null ? null
                    : holder.getChunkIfPresentUnchecked(ChunkStatus.BIOMES);
            // Neighbours not yet at BIOMES fall back to uncached noise, which needs no chunk.
            return other == null
                    ? level.getUncachedNoiseBiome(x, y, z) : other.getNoiseBiome(x, y, z);
        });
    }

    private SourceSnapshotBiomes() {}
}
