// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.holding.GlobalSavedSubLevelPointer: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.holding;

import net.minecraft.world.level.ChunkPos;

/** Where an unloaded sub-level is kept: a holding chunk and a slot in it. */
public record GlobalSavedSubLevelPointer(ChunkPos chunk, short x, short z) {
}
