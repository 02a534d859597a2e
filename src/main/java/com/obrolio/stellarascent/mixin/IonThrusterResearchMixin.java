/*
 * Scales the drain an ion thruster requests by a research fuel factor each time requestedDrain is
 * stored in either of the two thrust update methods.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.research.ResearchEngines;

import dev.propulsionteam.propulsionsimulated.content.thruster.ion_thruster.IonThrusterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(value = IonThrusterBlockEntity.class, remap = false)
public abstract class IonThrusterResearchMixin {

    @Shadow private double energyDrainAccumulator;

    @ModifyVariable(
            method = {"updateThrust", "updateMultiblockIonThrust"},
            at = @At("STORE"),
            name = "requestedDrain")
    private double stellar$economy(double requested) {
        // Moves from the accumulated drain toward the request by the fuel factor: with accumulator
        // 10, request 30 and factor 0.5 the result is 10 + 20 × 0.5 = 20, while factor 1 keeps the
        // request unchanged.
        return energyDrainAccumulator + (requested - energyDrainAccumulator)
                * ResearchEngines.fuel((IonThrusterBlockEntity) (Object) this);
    }
}
