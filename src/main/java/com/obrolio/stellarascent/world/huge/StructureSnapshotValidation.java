/*
 * Exercises a structure-site snapshot on a chunk that references a structure in a far chunk that
 * is not loaded. It takes the first FULL resident chunk of a source level and adds a reference at
 * chunk (1500000, 1500000) to the first registered structure. It then runs
 * NativeStructureSites.capture inside the level's snapshot lock. The test fails if the lock isn't
 * acquired, if the call takes over two seconds, or if the far chunk got loaded. The chunk's
 * references are restored in finally, and the method returns after one chunk; with no candidate
 * chunk it throws.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.ResidentChunksAccess;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureSnapshotValidation {
  public static void run(MinecraftServer server) {
    // Boolean.getBoolean reads a system property, so this runs only when the JVM was started with
    // it set to true.
    if (!Boolean.getBoolean("stellarascent.hugeClientBoats")) {
      throw new IllegalStateException("Fixture only");
    }

    for (ServerLevel level : server.getAllLevels()) {
      if (!VanillaSourceLevels.isSource(level)) continue;
      for (ChunkHolder holder : ((ResidentChunksAccess) level.getChunkSource().chunkMap).stellar$residentChunks()) {
        ChunkAccess access = holder.getChunkIfPresentUnchecked(ChunkStatus.FULL);
        if (access == null) continue;
        // A proto-chunk wrapper is unwrapped so the references are read and written on the chunk
        // it wraps.
        ChunkAccess chunk = access instanceof ImposterProtoChunk proxy ? proxy.getWrapped() : access;
        // Any structure serves for the test, so the registry's first entry is used.
        Structure structure =
            level
                .registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .iterator()
                .next();
        // The map and the set are both copied so that previous stays unchanged and can be put back
        // afterwards.
        HashMap<Structure, LongSet> refs = new HashMap<>(chunk.getAllReferences());
        LongSet previous = refs.get(structure);
        LongOpenHashSet injected =
            previous == null
                ? new LongOpenHashSet()
                : new LongOpenHashSet(previous);
        injected.add(ChunkPos.asLong(1_500_000, 1_500_000));
        refs.put(structure, injected);
        chunk.setAllReferences(refs);
        long started = System.nanoTime();
        try {
          boolean locked =
              SourceTerrainSnapshots.lock(level)
                  .snapshot(() -> NativeStructureSites.capture(level, chunk));
          if (!locked)
            throw new IllegalStateException(
                "Fixture failed to acquire native snapshot lock");
          // 2,000,000,000 ns is two seconds; a slower snapshot is treated as having waited on the
          // missing chunk.
          if (System.nanoTime() - started > 2_000_000_000L)
            throw new IllegalStateException("Structure snapshot blocked on a missing chunk");
          if (level.getChunkSource().getChunkNow(1_500_000, 1_500_000) != null)
            throw new IllegalStateException("Snapshot loaded the missing reference");
          StellarAscent.LOGGER.info(
              "STRUCTURE SNAPSHOT PASSED: real FULL source chunk, unavailable distant reference, "
                  + "actual generation lock; no wait or chunk load");
        } finally {
          // When the structure had no entry before, it is removed rather than left as the injected
          // set.
          if (previous == null) refs.remove(structure);
          else refs.put(structure, previous);
          chunk.setAllReferences(refs);
        }
        // Only the first qualifying chunk is tested.
        return;
      }
    }
    throw new IllegalStateException("Missing real FULL generation source for deadlock regression");
  }

  private StructureSnapshotValidation() {}
}
