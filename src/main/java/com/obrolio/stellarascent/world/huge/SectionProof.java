package com.obrolio.stellarascent.world.huge;

import java.util.HashSet;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Proof that a 16x16x16 section of a native body holds given blocks: section coordinates in the
 * body's plot and a digest of every block state in it. The client compares proofs with its own
 * copy before it treats server terrain as received.
 */
public record SectionProof(int x, int y, int z, long digest) {
    /** Digest of an all-air section; the same for every empty section on both sides. */
    private static final long EMPTY = 0x9E3779B97F4A7C15L;

    /**
     * 64-bit FNV-1a over the global block-state ids in x, z, y order, so equal contents give equal
     * digests on server and client.
     */
    public static long digest(LevelChunkSection section) {
        // Null and all-air sections share one digest and skip the 4096 reads, so an unloaded
        // section and an empty one always compare equal.
        if (section == null || section.hasOnlyAir()) return EMPTY;
        // FNV-1a 64-bit offset basis; multiplication by the prime below wraps in the long, which
        // the hash relies on. The loop nesting fixes the order ids are folded in, so changing it
        // changes every digest on both sides.
        long hash = 0xCBF29CE484222325L;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    hash ^= Block.BLOCK_STATE_REGISTRY.getId(section.getBlockState(x, y, z));
                    hash *= 0x100000001B3L;
                }
        return hash;
    }

    /** Whether every proof in required also stands, with the same digest, in sent. */
    public static boolean covers(List<SectionProof> sent, List<SectionProof> required) {
        if (required.isEmpty()) return true;
        // Record equality compares x, y, z and digest, so a required proof matches only a sent one
        // with the same coordinates and digest. Duplicates in sent are harmless.
        return new HashSet<>(sent).containsAll(required);
    }
}
