// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.holding.SubLevelHoldingChunkMap: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel;
import net.minecraft.world.level.ChunkPos;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The unloaded sub-levels of a container, each held at a chunk of the level. */
public class SubLevelHoldingChunkMap {
    private final ServerSubLevelContainer container;
    private final List<HoldingSubLevel> held = new ArrayList<>();

    public SubLevelHoldingChunkMap(ServerSubLevelContainer container) { this.container = container; }

    /** Unloads a sub-level, holding it at the given chunk. */
    public void moveToUnloaded(ServerSubLevel subLevel, ChunkPos chunk) {
        if (container.detach(subLevel)) held.add(new HoldingSubLevel(subLevel, chunk));
    }
    public HoldingSubLevel getHoldingSubLevel(UUID id) {
        for (HoldingSubLevel h : held) if (h.subLevel().getUniqueId().equals(id)) return h;
        return null;
    }
    public void loadHoldingSubLevel(HoldingSubLevel holding) { if (held.remove(holding)) container.attach(holding.subLevel()); }
    /** Loads the sub-level with the given id if it is held at the pointer's chunk. */
    public void snatchAndLoad(GlobalSavedSubLevelPointer pointer, UUID id) {
        HoldingSubLevel h = getHoldingSubLevel(id);
        if (h != null && h.holdingChunk().equals(pointer.chunk())) loadHoldingSubLevel(h);
    }
    /** A holding chunk that loads brings back the sub-levels held there. */
    public void updateChunkStatus(ChunkPos chunk, boolean loaded) {
        if (loaded) for (HoldingSubLevel h : new ArrayList<>(held)) if (h.holdingChunk().equals(chunk)) loadHoldingSubLevel(h);
    }
}
