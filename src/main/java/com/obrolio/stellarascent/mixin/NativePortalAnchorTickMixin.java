/*
 * At the start of each tick of the targeted portal entity, passes that portal to
 * NativePortalAnchors.tick. @Pseudo lets the mixin load even when the target class is absent.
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
@Mixin(targets = "qouteall.imm_ptl.core.portal.Portal", remap = false)
public abstract class NativePortalAnchorTickMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void stellarAscent$anchors(CallbackInfo ci) {
        NativePortalAnchors.tick((Entity) (Object) this);
    }
}
