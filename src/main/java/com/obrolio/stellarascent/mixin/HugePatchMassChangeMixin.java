/*
 * Skips the physics system's mass recalculation on block changes for any sub-level that
 * CelestialProtection reports as streamed, so block changes inside such a body leave its mass data
 * as it was.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public abstract class HugePatchMassChangeMixin {
    @Inject(method = "updateMassDataFromBlockChange", at = @At("HEAD"), cancellable = true)
    private void stellarascent$stableStreamingMass(
            SubLevel body,
            BlockPos pos,
            BlockState oldState,
            BlockState newState,
            boolean update,
            CallbackInfo callback
    ) {
        // Cancelling at the head means none of the mass update runs; bodies that are not streamed
        // fall through to the normal update.
        if (CelestialProtection.streamed(body)) callback.cancel();
    }
}
