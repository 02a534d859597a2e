/*
 * Lets fluids recognised by DarkMatterFuel act as thruster fuel. The fuel manager's property
 * lookup is answered with DarkMatterFuel's properties before the normal lookup can run.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.starforge.DarkMatterFuel;

import dev.propulsionteam.propulsionsimulated.content.thruster.FluidThrusterProperties;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterFuelManager;

import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo @Mixin(value = ThrusterFuelManager.class, remap = false)
public abstract class DarkMatterFuelMixin {
    @Inject(method = "getProperties", at = @At("HEAD"), cancellable = true)
    private static void stellar$darkMatter(Fluid f, CallbackInfoReturnable<FluidThrusterProperties> c) {
        // setReturnValue at HEAD skips the original lookup only for those fluids; every other
        // fluid falls through to the normal lookup unchanged.
        if (DarkMatterFuel.dark(f)) c.setReturnValue(DarkMatterFuel.properties());
    }
}
