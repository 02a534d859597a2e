// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData: only what this project calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import net.minecraft.nbt.CompoundTag;

import java.util.UUID;

/** A saved sub-level: its id and its full tag. */
public record SubLevelData(UUID uuid, CompoundTag fullTag) {
}
