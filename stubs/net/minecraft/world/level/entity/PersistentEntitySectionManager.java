// Plain stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: only what this project calls.
package net.minecraft.world.level.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;

/** How visible each chunk's entities are, by chunk. */
public class PersistentEntitySectionManager<T> {
    private final Map<Long, Visibility> chunkVisibility = new HashMap<>();

    /**
     * Only records it; Minecraft also updates the chunk's entities.
     */
    public void updateChunkStatus(ChunkPos pos, Visibility visibility) { chunkVisibility.put(pos.toLong(), visibility); }
}
