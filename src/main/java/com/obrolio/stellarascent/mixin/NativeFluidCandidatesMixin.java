/*
 * Passes every result of getAllIntersecting through NativeFluidScope.filter, so fluid checks run
 * under the scope see only the sub-levels that filter keeps.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeFluidScope;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.ryanhcode.sable.ActiveSableCompanion;
import dev.ryanhcode.sable.sublevel.SubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ActiveSableCompanion.class, remap = false)
public abstract class NativeFluidCandidatesMixin {

	@ModifyReturnValue(method = "getAllIntersecting", at = @At("RETURN"))
	private Iterable<SubLevel> stellarAscent$currentFluidBodies(final Iterable<SubLevel> bodies) {
		return NativeFluidScope.filter(bodies);
	}
}
