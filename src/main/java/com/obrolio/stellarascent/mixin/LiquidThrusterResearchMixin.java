/*
 * Hooks the propulsion thruster block entity: after each single or multi thrust update the
 * thruster is reported to DarkMatterFuel.used, and its computed fuel consumption is scaled by
 * ResearchEngines.fuel for that thruster.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.research.ResearchEngines;
import com.obrolio.stellarascent.world.starforge.DarkMatterFuel;

import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(value = ThrusterBlockEntity.class, remap = false)
public abstract class LiquidThrusterResearchMixin {
	@Inject(method = {"updateSingleThrust", "updateMultiThrust"}, at = @At("RETURN"))
	private void stellar$darkUse(BlockState state, CallbackInfo c) {
		DarkMatterFuel.used((ThrusterBlockEntity) (Object) this);
	}

	@Inject(method = "calculateFuelConsumption",
			at = @At("RETURN"), cancellable = true)
	private void stellar$economy(float power, float maxSpeed, int capacity,
			CallbackInfoReturnable<Double> c) {
		// Runs at RETURN, so the original result is read and multiplied: a base of 2.0 with a
		// factor of 0.75 returns 1.5.
		c.setReturnValue(c.getReturnValueD()
				* ResearchEngines.fuel((ThrusterBlockEntity) (Object) this));
	}
}
