/*
 * Cancels MouseHandler.grabMouse at its head, so the method returns before any of its body runs
 * whenever the client asks to grab the cursor.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class PerformanceMouseMixin {
    // Never capture the mouse cursor.
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$noInputCapture(CallbackInfo ci) {
        ci.cancel();
    }
}
