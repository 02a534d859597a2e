/*
 * After the portal generator builds its bi-way, bi-faced portal set, hands the returned array to
 * NativePortalAnchors.generated. @Pseudo lets the target class be missing, and remap=false keeps
 * its names unmapped.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.portal.NativePortalAnchors;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.custom_portal_gen.PortalGenInfo", remap = false)
public abstract class NativeNetherPortalMixin {
    @Inject(method = "generateBiWayBiFacedPortal", at = @At("RETURN"))
    private void stellarAscent$bindNativeFrames(CallbackInfoReturnable<Object> callback) {
        // The return value is cast to Object[] before it is passed on.
        NativePortalAnchors.generated((Object[]) callback.getReturnValue());
    }
}
