/*
 * Forwards PlayerList save and remove to NativeBoatLogin and ShipPassengers, always calling
 * NativeBoatLogin first. Every save calls capture on both. Each removal calls removing at the
 * start, before the vanilla removal work, and removed at the end, after it.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeBoatLogin;
import com.obrolio.stellarascent.world.huge.ShipPassengers;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Captures passenger state at every player save and notifies the trackers around player removal.
@Mixin(PlayerList.class)
public abstract class ShipPassengerSaveMixin {
    @Inject(method = "save", at = @At("HEAD"))
    private void stellar$saveHullPosition(ServerPlayer p, CallbackInfo ci) {
        NativeBoatLogin.capture(p);
        ShipPassengers.capture(p);
    }

    @Inject(method = "remove", at = @At("HEAD"))
    private void stellar$beforeDismount(ServerPlayer p, CallbackInfo ci) {
        NativeBoatLogin.removing(p);
        ShipPassengers.removing(p);
    }

    /**
     * A TAIL injection runs only when remove reaches its end without throwing.
     */
    @Inject(method = "remove", at = @At("TAIL"))
    private void stellar$removed(ServerPlayer p, CallbackInfo ci) {
        NativeBoatLogin.removed(p);
        ShipPassengers.removed(p);
    }
}
