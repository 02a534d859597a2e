/*
 * Before custom portal generation maps a source position to its destination, replaces that
 * position with its world-space equivalent. It does this by projecting the block centre out of any
 * sub-level in the source world.
 */
package com.obrolio.stellarascent.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.portal.custom_portal_gen.CustomPortalGeneration", remap = false)
public abstract class NativePortalDestinationMixin {

    @ModifyVariable(
            method = "mapPosition",
            at = @At("HEAD"),
            argsOnly = true
    )
    private BlockPos stellarAscent$actualSource(
            BlockPos position,
            @Local(argsOnly = true, ordinal = 0) ServerLevel fromWorld
    ) {
        // Projecting the block centre and then applying containing floors the result to the block
        // it falls in. For example, a projected point of (10.5, 64.5, -3.2) becomes (10, 64, -4).
        return BlockPos.containing(
                Sable.HELPER.projectOutOfSubLevel(
                        fromWorld,
                        Vec3.atCenterOf(position)));
    }
}
