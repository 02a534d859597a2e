/*
 * Cancels both tickFuel and tryStartBurning on the solid fuel thruster whenever ThrusterFailures
 * reports the block entity broken. While it stays broken, no fuel is consumed and no burn begins.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.ThrusterFailures;

import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Damaged blocks preserve their remaining fuel mid-burn instead of merely suppressing new starts. */
@Pseudo
@Mixin(value = SolidFuelThrusterBlockEntity.class, remap = false)
public abstract class SolidThrusterDamageMixin {
    @Inject(method = {"tickFuel", "tryStartBurning"}, at = @At("HEAD"), cancellable = true)
    private void stellar$preserveFuel(CallbackInfo ci) {
        // Casting through Object lets the mixin refer to itself as the target type, which the
        // compiler would otherwise reject.
        if (ThrusterFailures.broken((SolidFuelThrusterBlockEntity) (Object) this)) ci.cancel();
    }
}
