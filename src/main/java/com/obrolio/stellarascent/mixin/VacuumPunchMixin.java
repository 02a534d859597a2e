/*
 * Cancels the server's handling of a sub-level punch packet before any of it runs whenever the
 * sending player is in passive space contact, so such a punch has no server effect; for other
 * players the packet is handled unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.PassiveSpaceContact;

import dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket;

import foundry.veil.api.network.handler.PacketContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server side: drops punch packets from players in passive space contact.
 */
@Mixin(value = ServerboundPunchSubLevelPacket.class, remap = false)
public abstract class VacuumPunchMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$playerOnly(final PacketContext context, final CallbackInfo ci) {
        // Checked at the head of handle, so the cancel also skips everything the packet would
        // otherwise do.
        if (PassiveSpaceContact.active(context.player())) {
            ci.cancel();
        }
    }
}
