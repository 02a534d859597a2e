/*
 * Before Mob.isSunBurnTick runs its own logic, HugeEcology.sunBurn is asked. Any non-null answer
 * becomes the result directly.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeEcology;

import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the huge-world ecology decide sun burning; a null answer keeps the vanilla check. */
@Mixin(Mob.class)
public abstract class HugeMobSunMixin {
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$physicalDaylight(CallbackInfoReturnable<Boolean> cir) {
        // The boxed Boolean carries three answers: true, false, or null for no opinion.
        Boolean sun = HugeEcology.sunBurn((Mob) (Object) this);
        if (sun != null) cir.setReturnValue(sun);
    }
}
