// Plain stand-in for Minecraft's net.minecraft.server.level.ChunkLevel: only what this project calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Ticket levels: 33 loads a chunk to full, each level above that one generation step less. */
public final class ChunkLevel {
    private static final int FULL_CHUNK_LEVEL = 33;
    /** The highest level at which a chunk is still loaded (to the first generation step). */
    public static final int MAX_LEVEL = FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex();

    private ChunkLevel() {}

    public static int byStatus(FullChunkStatus status) {
        // INACCESSIBLE gives 34 here; Minecraft gives MAX_LEVEL.
        return switch (status) { case INACCESSIBLE -> FULL_CHUNK_LEVEL + 1; case FULL -> FULL_CHUNK_LEVEL; case BLOCK_TICKING -> FULL_CHUNK_LEVEL - 1; case ENTITY_TICKING -> FULL_CHUNK_LEVEL - 2; };
    }
    public static int byStatus(ChunkStatus status) { return FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex(); }
}
