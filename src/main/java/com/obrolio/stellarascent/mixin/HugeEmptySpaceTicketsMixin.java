/*
 * Two ChunkMap changes. In huge worlds, the requested server view distance is clamped to at most 2
 * before setServerViewDistance uses it. In any world, skipPlayer answers true for players that
 * HugeShipPhysics reports as using a native passenger grid.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugeShipPhysics;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Caps the server view distance in huge worlds. */
@Mixin(ChunkMap.class)
public abstract class HugeEmptySpaceTicketsMixin {
    @Shadow @Final ServerLevel level;

    @ModifyVariable(method = "setServerViewDistance", at = @At("HEAD"), argsOnly = true)
    private int stellarascent$boundedEmptySpace(int distance) {
        // Example: a request of 10 becomes 2, and a request of 1 stays 1.
        return HugeWorldFormat.enabled(level) ? Math.min(distance, 2) : distance;
    }

    // Players on a ship with its own passenger grid are left out of chunk tracking.
    @Inject(method = "skipPlayer", at = @At("HEAD"), cancellable = true)
    private void stellarascent$shipSuppliesItsOwnChunks(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // This check is not gated on the huge world format. When it is false, vanilla skipPlayer
        // decides.
        if (HugeShipPhysics.usesNativePassengerGrid(player)) cir.setReturnValue(true);
    }
}
