/*
 * Projects the position passed to nether portal generation's running-generation check out of any
 * sub-level in the given server world, so the check compares world-space positions.
 */
package com.obrolio.stellarascent.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.nether_portal.NetherPortalGeneration", remap = false)
public abstract class NativePortalGenerationMixin {
    /**
     * Runs at HEAD with argsOnly, so the rest of the method only ever sees the projected position.
     */
    @ModifyVariable(method = "isOtherGenerationRunning", at = @At("HEAD"), argsOnly = true)
    private static Vec3 stellarAscent$singleGeneration(Vec3 pos, @Local(argsOnly = true) ServerLevel serverWorld) {
        return Sable.HELPER.projectOutOfSubLevel(serverWorld, pos);
    }
}
