/*
 * Wraps the getEffectiveThrustPercentage call made inside tickFuel and multiplies its result by
 * ResearchEngines.fuel for the same block entity.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.research.ResearchEngines;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

// Scale only the burn rate inside tickFuel; thrust read elsewhere is untouched.
@Pseudo
@Mixin(value = SolidFuelThrusterBlockEntity.class, remap = false)
public abstract class SolidThrusterResearchMixin {
    @WrapOperation(method = "tickFuel", at = @At(
            value = "INVOKE",
            target = "Ldev/propulsionteam/propulsionsimulated/content/thruster/solid_fuel_thruster/SolidFuelThrusterBlockEntity;getEffectiveThrustPercentage()F"))
    private float stellar$economy(SolidFuelThrusterBlockEntity be,
                                  Operation<Float> original) {
        // A thrust percentage of 0.8 with a fuel factor of 0.5 hands 0.4 to tickFuel, and a factor
        // of 1.0 leaves it unchanged. The product is formed in double and narrowed back to float.
        return (float) (original.call(be) * ResearchEngines.fuel(be));
    }
}
