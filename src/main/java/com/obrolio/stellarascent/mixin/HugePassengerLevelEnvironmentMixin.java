/*
 * Redirects block and fluid lookups on a level to PassengerEnvironment whenever it reports that
 * level active, replacing the vanilla chunk read. Both lookups read the same loaded block state,
 * so a position's fluid always agrees with its block.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.PassengerEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Level.class, priority = 2_000)
public abstract class HugePassengerLevelEnvironmentMixin {
    @Inject(method = "getBlockState", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$loadedBlock(BlockPos pos, CallbackInfoReturnable<BlockState> result) {
        Level level = (Level) (Object) this;
        // setReturnValue cancels the call, so the vanilla chunk lookup never runs for an active
        // level.
        if (PassengerEnvironment.active(level)) result.setReturnValue(PassengerEnvironment.loaded(level, pos));
    }

    @Inject(method = "getFluidState", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$loadedFluid(BlockPos pos, CallbackInfoReturnable<FluidState> result) {
        Level level = (Level) (Object) this;
        // Taking the fluid from the loaded block state, not a separate source, keeps the two
        // answers consistent for one position.
        if (PassengerEnvironment.active(level)) result.setReturnValue(PassengerEnvironment.loaded(level, pos).getFluidState());
    }
}
