/*
 * Exposes the ServerLevel that a ChunkMap belongs to through a generated getter for its private
 * level field.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkMap.class)
public interface ChunkMapLevelAccess {
    @Accessor("level")
    ServerLevel stellarAscent$level();
}
