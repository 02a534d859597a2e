/*
 * Runs before both the random and the scheduled tick of every block state on the server and asks
 * VacuumPlants.wither first; a true result cancels the vanilla tick for that call.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.oxygen.VacuumPlants;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Hooks the shared block state tick: when VacuumPlants withers the block at this
// position, its normal random/scheduled tick is skipped.
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class AirlessPlantTickMixin {
    @Inject(method = { "randomTick", "tick" }, at = @At("HEAD"), cancellable = true)
    private void stellarAscent$noPlantGrowth(ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        // The mixin body runs inside BlockStateBase, so the cast through Object yields the
        // concrete BlockState that wither takes.
        BlockState state = (BlockState) (Object) this;
        // Cancelling at HEAD skips all of the block's own tick logic for this call.
        if (VacuumPlants.wither(level, pos, state)) ci.cancel();
    }
}
