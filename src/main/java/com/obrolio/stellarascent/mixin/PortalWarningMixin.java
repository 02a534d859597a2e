/*
 * Cancels, at its start, the lambda behind the portal mod's video card warning, so that callback's
 * body never runs; being pseudo, this applies only when the target class exists.
 */
package com.obrolio.stellarascent.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.IPModMainClient", remap = false)
public abstract class PortalWarningMixin {
    @Inject(method = "lambda$showNvidiaVideoCardWarning$1", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$warningPreference(CallbackInfo ci) {
        ci.cancel();
    }
}
