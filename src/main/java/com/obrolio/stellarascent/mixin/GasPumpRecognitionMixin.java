/*
 * Makes Create's isPump check also accept gas pump blocks, so Create treats them as pumps.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.GasPumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PumpBlock.class, remap = false)
public class GasPumpRecognitionMixin {
    /**
     * A gas pump returns true at HEAD without the original check; any other state runs it
     * unchanged.
     */
    @Inject(method = "isPump", at = @At("HEAD"), cancellable = true)
    private static void gas(BlockState state, CallbackInfoReturnable<Boolean> callback) {
        if (state.getBlock() instanceof GasPumpBlock) callback.setReturnValue(true);
    }
}
