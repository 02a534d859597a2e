/*
 * Routes chunk operations for Sable plot chunks in Immersive Portals' client chunk map to vanilla
 * ClientChunkCache or Sable's sub-level container. stellarAscent$plot decides by checking the
 * coordinates against the level's container bounds. Inside those bounds, getChunk and packet
 * loading use the superclass code, biome updates and loaded checks go to the container's chunk,
 * and drop is ignored. Outside the bounds, every hook returns without acting, so the portal map
 * runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap", remap = false)
public abstract class PortalPlotChunkMixin extends ClientChunkCache {
	/**
	 * Present only because the mixin class extends ClientChunkCache.
	 */
	protected PortalPlotChunkMixin(ClientLevel level, int radius) {
		super(level, radius);
	}

	@Unique
	private boolean stellarAscent$plot(int x, int z) {
		// If the level has no container, no coordinate counts as a plot chunk.
		ClientSubLevelContainer container = SubLevelContainer.getContainer(((PortalChunkCacheAccessor) this).stellarAscent$level());
		return container != null && container.inBounds(x, z);
	}

	@Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/LevelChunk;",
		at = @At("HEAD"), cancellable = true)
	private void stellarAscent$get(int x, int z, ChunkStatus status, boolean create, CallbackInfoReturnable<LevelChunk> cir) {
		// super calls ClientChunkCache's own implementation, which bypasses the portal map's
		// override of getChunk.
		if (stellarAscent$plot(x, z)) cir.setReturnValue(super.getChunk(x, z, status, create));
	}

	@Inject(method = "replaceWithPacketData", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$receive(int x, int z, FriendlyByteBuf buffer, CompoundTag tag,
			Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> endpoints,
			CallbackInfoReturnable<LevelChunk> cir) {
		if (stellarAscent$plot(x, z)) cir.setReturnValue(super.replaceWithPacketData(x, z, buffer, tag, endpoints));
	}

	@Inject(method = "replaceBiomes", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$biomes(int x, int z, FriendlyByteBuf buffer, CallbackInfo ci) {
		// Biome data is written straight into the container's chunk and is discarded if that chunk
		// is missing. The original method is cancelled in both cases.
		if (stellarAscent$plot(x, z)) {
			LevelChunk chunk = SubLevelContainer.getContainer(((PortalChunkCacheAccessor) this).stellarAscent$level())
				.getChunk(new ChunkPos(x, z));
			if (chunk != null) chunk.replaceBiomes(buffer);
			ci.cancel();
		}
	}

	@Inject(method = "drop", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$drop(ChunkPos pos, CallbackInfo ci) {
		// Plot chunks are never dropped through this map.
		if (stellarAscent$plot(pos.x, pos.z)) ci.cancel();
	}

	@Inject(method = "isChunkLoaded", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$loaded(int x, int z, CallbackInfoReturnable<Boolean> cir) {
		// A plot chunk counts as loaded exactly when the container holds a chunk at that position.
		if (stellarAscent$plot(x, z)) {
			cir.setReturnValue(SubLevelContainer.getContainer(((PortalChunkCacheAccessor) this).stellarAscent$level())
				.getChunk(new ChunkPos(x, z)) != null);
		}
	}
}
