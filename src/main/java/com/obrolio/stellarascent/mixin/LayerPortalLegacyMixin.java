/*
 * Before each tick of the portal mod's nether portal entity, hands the entity to
 * NativePortalAnchors.migrateInterior and skips the rest of that tick whenever it returns true.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.portal.NativePortalAnchors;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.nether_portal.NetherPortalEntity", remap = false)
public abstract class LayerPortalLegacyMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void stellarAscent$upgrade(CallbackInfo ci) {
		// The cast through Object is needed because the mixin class is not itself an Entity type.
		if (NativePortalAnchors.migrateInterior((Entity) (Object) this))
			ci.cancel();
	}
}
