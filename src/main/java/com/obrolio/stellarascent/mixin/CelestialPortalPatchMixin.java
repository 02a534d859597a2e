/*
 * Blocks an optional portal mod's bridge from moving a sub-level through a portal when the body's
 * user data carries the StellarHugeSurfacePatch flag. @Pseudo lets the mixin name a class that may
 * be absent, so the hook applies only when that mod is loaded.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.compat.sable_integration.IPSableBridge", remap = false)
public abstract class CelestialPortalPatchMixin {
    @Inject(method = "moveThroughPortal", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$wholeBody(ServerSubLevel body, ServerLevel from, ServerLevel to, Vec3 delta, Quaterniond rotation, CallbackInfoReturnable<Object> information) {
        CompoundTag userData = body.getUserDataTag();
        // Returning null cancels the move. A missing tag or an unset flag lets the bridge run
        // normally.
        if (userData != null && userData.getBoolean("StellarHugeSurfacePatch"))
            information.setReturnValue((Object)null);
    }
}
