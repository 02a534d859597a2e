/*
 * Turns off the thruster plume for a broken thruster by making ThrusterPlumeResolver.isActive
 * return false at its head. When the thruster is not broken, the original check runs unchanged.
 * @Pseudo lets the mixin apply without the target class being present at compile time.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ThrusterFailures;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterPlumeResolver;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(value = ThrusterPlumeResolver.class, remap = false)
public abstract class ThrusterDamagePlumeMixin {
    @Inject(method = "isActive", at = @At("HEAD"), cancellable = true)
    private static void stellar$failedPlume(AbstractThrusterBlockEntity be, CallbackInfoReturnable<Boolean> ci) {
        if (ThrusterFailures.broken(be)) ci.setReturnValue(false);
    }
}
