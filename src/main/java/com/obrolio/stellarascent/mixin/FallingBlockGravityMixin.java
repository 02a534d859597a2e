/*
 * Adapts falling blocks to planet gravity in the Overworld. A tick is put off while
 * FaceTileStreamer reports the terrain at the block as not physics ready, with a retry 20 ticks
 * later. The block-below lookup inside tick is turned toward the planet's local down direction
 * from PlanetBlockCoordinates. Other dimensions keep vanilla behaviour in both hooks.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.FaceTileStreamer;
import com.obrolio.stellarascent.world.PlanetBlockCoordinates;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FallingBlock.class)
public abstract class FallingBlockGravityMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$waitForTerrain(BlockState state, ServerLevel level, BlockPos pos,
                                              RandomSource random, CallbackInfo ci) {
        if (level.dimension() == Level.OVERWORLD && !FaceTileStreamer.physicsReady(level, pos)) {
            // Scheduled before cancelling so the block is ticked again; without it, this skipped
            // tick would not lead to another check.
            level.scheduleTick(pos, (FallingBlock) (Object) this, 20);
            ci.cancel();
        }
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/BlockPos;below()Lnet/minecraft/core/BlockPos;")
    )
    private BlockPos stellarAscent$gravityBelow(BlockPos instance, BlockState state, ServerLevel level,
                                                BlockPos pos, RandomSource random) {
        if (level.dimension() != Level.OVERWORLD) return instance.below();
        // Every below() call in tick becomes a one-block step along the planet's down direction,
        // which is worked out from the ticked pos.
        return instance.relative(PlanetBlockCoordinates.down(level, pos));
    }
}
