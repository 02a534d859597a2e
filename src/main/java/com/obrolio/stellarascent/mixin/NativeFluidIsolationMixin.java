/*
 * Marks the entity whose fluid state is being updated, for the duration of Entity's fluid height,
 * eye-fluid and swim-start checks, so NativeFluidScope can narrow which sub-levels count, and
 * keeps fluid pushing running for entities over resident fluid terrain.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeFluidScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Entity.class, priority = 900)
public abstract class NativeFluidIsolationMixin {

	@WrapMethod(method = {
			"updateFluidHeightAndDoFluidPushing()V",
			"updateFluidOnEyes"
	})
	private void stellarAscent$fluidFrame(final Operation<Void> original) {
		// enter returns the previously scoped entity and leave restores it, so nested or reentrant
		// fluid updates unwind to the outer entity, also when the update throws.
		final Entity previous = NativeFluidScope.enter((Entity) (Object) this);
		try {
			original.call();
		} finally {
			NativeFluidScope.leave(previous);
		}
	}

	@WrapOperation(
			method = "updateFluidHeightAndDoFluidPushing()V",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;touchingUnloadedChunk()Z")
	)
	private boolean stellarAscent$residentWater(
			final Entity entity,
			final Operation<Boolean> original
	) {
		// Reports an unloaded chunk only when vanilla does and the entity is not over resident
		// fluid terrain, so fluid pushing is not skipped there.
		return original.call(entity) && !NativeFluidScope.residentFluidTerrain(entity);
	}

	@WrapMethod(method = "canStartSwimming")
	private boolean stellarAscent$swimFrame(final Operation<Boolean> original) {
		final Entity previous = NativeFluidScope.enter((Entity) (Object) this);
		try {
			return original.call();
		} finally {
			NativeFluidScope.leave(previous);
		}
	}
}
