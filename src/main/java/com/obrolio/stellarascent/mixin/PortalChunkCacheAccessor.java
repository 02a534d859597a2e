/*
 * Mixin accessor that exposes the client chunk cache's level field, which is used to look up that
 * level's Sable sub-level container.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientChunkCache.class)
public interface PortalChunkCacheAccessor {
	@Accessor("level")
	ClientLevel stellarAscent$level();
}
