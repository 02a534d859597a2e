/*
 * Limits Immersive Portals' server-side chunk loading when the huge world format is enabled for
 * the player's level. One hook caps portal loading distance for very wide portals into the
 * overworld, one caps the player's direct loading distance at 2, and one skips the first loader
 * handed to the consumer in foreachBaseChunkLoaders while the native passenger grid is in use.
 * With the format disabled, each hook passes the original value or call through unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.chunk_loading.ChunkVisibility", remap = false)
public abstract class PortalSpaceLoadingMixin {
	@Inject(method = "getCappedLoadingDistance", at = @At("RETURN"), cancellable = true)
	private static void stellarAscent$cosmicGateChunks(
		@Coerce Object portal,
		ServerPlayer player,
		int loadingDistance,
		CallbackInfoReturnable<Integer> cir
	) {
		// @Coerce lets the portal arrive as Object. It is cast to Entity so its width and
		// destination can be read through ImmersivePortalAccess by method name.
		var entity = (Entity) portal;
		if (!HugeWorldFormat.enabled(player.level())) {
			return;
		}
		if (ImmersivePortalAccess.number(entity, "getWidth") >= 4096.0
			&& Level.OVERWORLD.equals(ImmersivePortalAccess.call(entity, "getDestDim"))) {
			// Very wide portals into the overworld load at most a two-chunk radius.
			cir.setReturnValue(Math.min(2, cir.getReturnValue()));
		}
	}

	@ModifyExpressionValue(
		method = "playerDirectLoader",
		at = @At(value = "INVOKE", target = "Lqouteall/imm_ptl/core/McHelper;getPlayerLoadDistance(Lnet/minecraft/server/level/ServerPlayer;)I")
	)
	private static int stellarAscent$boundedParentGrid(int loadingDistance, @Local(argsOnly = true) ServerPlayer player) {
		// For example, a load distance of 12 becomes 2, while 1 stays 1.
		return HugeWorldFormat.enabled(player.level()) ? Math.min(2, loadingDistance) : loadingDistance;
	}

	@WrapOperation(
		method = "foreachBaseChunkLoaders",
		at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V", ordinal = 0)
	)
	private static void stellarAscent$nativeSpacecraftGrid(
		Consumer<Object> consumer,
		Object loader,
		Operation<Void> original,
		@Local(argsOnly = true) ServerPlayer player
	) {
		// Ordinal 0 targets only the first consumer.accept call in the method; any later calls are
		// left as they are.
		if (HugeWorldFormat.enabled(player.level()) && HugeShipPhysics.usesNativePassengerGrid(player)) {
			// Skip the player's base loader while the native passenger grid is in use.
			return;
		}
		original.call(consumer, loader);
	}
}
