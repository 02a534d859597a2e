/*
 * Makes sub-levels whose names mark them as virtualized Simulated contraptions report full sky
 * light, and leaves every other sub-level to Sable's own computation.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientSubLevel.class, remap = false)
public abstract class PlanetSkyScaleMixin {
    @Inject(method = "computeSubLevelSkyLight", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$planetSky(final Pose3dc pose,
            final CallbackInfoReturnable<Integer> callback) {
        final ClientSubLevel subLevel = (ClientSubLevel) (Object) this;
        if (subLevel.getName() != null &&
                subLevel.getName().endsWith("[virtualized Simulated contraption]")) {
            // 15 is the maximum sky light level. Setting a return value cancels the original
            // computation, so other names fall through to it unchanged.
            callback.setReturnValue(15);
        }
    }
}
