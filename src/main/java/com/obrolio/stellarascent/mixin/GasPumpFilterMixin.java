/*
 * Makes Create fluid transport on gas pumps and gas pipes refuse to pull any fluid but the air gas
 * from OxygenContent. Other block entities keep Create's normal behaviour.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.GasPipeBlock;
import com.obrolio.stellarascent.world.oxygen.GasPumpBlock;
import com.obrolio.stellarascent.world.oxygen.OxygenContent;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FluidTransportBehaviour.class, remap = false)
public abstract class GasPumpFilterMixin extends BlockEntityBehaviour {
    protected GasPumpFilterMixin(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    /**
     * Checked at HEAD, so a refusal returns false without running Create's own checks.
     */
    @Inject(method = "canPullFluidFrom", at = @At("HEAD"), cancellable = true)
    private void gas(FluidStack fluid, BlockState state, Direction direction,
            CallbackInfoReturnable<Boolean> callback) {
        // Both conditions must hold: the owner is a gas pump or gas pipe and the fluid is not air;
        // air, or any other owner, falls through to the normal logic.
        if ((blockEntity instanceof GasPumpBlock.Entity
                || blockEntity instanceof GasPipeBlock.Entity)
            && !fluid.getFluid().isSame((Fluid) OxygenContent.AIR.get())) {
            callback.setReturnValue(false);
        }
    }
}
