// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.HoldingSubLevel: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.world.level.ChunkPos;

/** An unloaded sub-level, held at a chunk until it is loaded again. */
public record HoldingSubLevel(ServerSubLevel subLevel, ChunkPos holdingChunk) {
}
