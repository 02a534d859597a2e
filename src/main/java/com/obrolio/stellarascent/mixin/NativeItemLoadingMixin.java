/*
 * Adds a synced boolean to item entities, read and written through the NativeItemLoading
 * interface, recording whether an item is waiting for terrain to load.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeItemLoading;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class NativeItemLoadingMixin implements NativeItemLoading {

	/**
	 * Registered for ItemEntity when the class is initialised, which gives it the next free
	 * synced-data slot for that class.
	 */
	@Unique
	private static final EntityDataAccessor<Boolean> stellarAscent$loading =
			SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.BOOLEAN);

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void stellarAscent$defineLoading(
			final SynchedEntityData.Builder builder,
			final CallbackInfo ci
	) {
		// Defaults to false, so an item counts as not loading until the flag is set.
		builder.define(stellarAscent$loading, false);
	}

	@Override
	public boolean stellarAscent$terrainLoading() {
		// Reads from synched entity data, so on a client this reflects the value last sent by the
		// server.
		return ((ItemEntity) (Object) this)
				.getEntityData()
				.get(stellarAscent$loading);
	}

	@Override
	public void stellarAscent$terrainLoading(final boolean loading) {
		((ItemEntity) (Object) this)
				.getEntityData()
				.set(stellarAscent$loading, loading);
	}
}
