/*
 * Stops the portal mod from considering a sub-level for portal traversal when its user data
 * carries the StellarHugeSurfacePatch flag. This is the same flag that blocks that mod's move
 * bridge.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "qouteall.imm_ptl.core.IPShipPortalTraversalImpl", remap = false)
public abstract class CelestialPortalTraversalMixin {
    @Inject(method = "considerShip", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$wholeBody(MinecraftServer server, ServerLevel level, ServerSubLevel body, long queryTime, CallbackInfo information) {
        CompoundTag data = body.getUserDataTag();
        // Cancelling at HEAD skips all of considerShip for flagged bodies. Bodies with no
        // user-data tag, or with the flag unset, run normally.
        if (data != null && data.getBoolean("StellarHugeSurfacePatch"))
            information.cancel();
    }
}
