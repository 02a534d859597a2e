/*
 * Cancels random ticks of ice and snow layer blocks wherever PlanetClimateService reports that it
 * manages the position. Vanilla's random-tick behaviour, such as melting, does not run there.
 * Everywhere else vanilla runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetClimateService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({IceBlock.class, SnowLayerBlock.class})
public abstract class PlanetIceClimateMixin {
    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$climate(BlockState state, ServerLevel level, BlockPos pos, RandomSource random,
            CallbackInfo ci) {
        // Cancelling at HEAD skips the whole vanilla method body.
        if (PlanetClimateService.manages(level, pos)) ci.cancel();
    }
}
