/*
 * Cancels the Simulated assembly helper's disassembleSubLevel before it does any work whenever
 * CelestialProtection marks the sub-level as a protected body.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.CelestialProtection;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SimAssemblyHelper.class, remap = false)
public abstract class CelestialDisassemblyMixin {
    @Inject(method = "disassembleSubLevel", at = @At("HEAD"), cancellable = true)
    private static void stellarascent$preserveBody(Level level,
            SubLevel body, BlockPos contraptionAnchor, BlockPos origin, Rotation rotation, boolean overwrite, CallbackInfo information) {
        // For protected bodies, cancelling at HEAD means none of the other arguments are read.
        // Unprotected bodies disassemble as usual.
        if (CelestialProtection.protectedBody(body)) information.cancel();
    }
}
