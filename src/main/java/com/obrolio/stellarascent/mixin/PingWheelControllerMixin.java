/*
 * Takes over Ping Wheel's ping action when the astral pick applies, and @Pseudo lets the mixin
 * load even without Ping Wheel present. When AstralPingClient reports both primary and context, it
 * picks a target and sends it as an ordinary location ping. It then cancels Ping Wheel's own
 * action whether or not anything was hit.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.AstralPingClient;

import nx.pingwheel.common.config.ClientConfig;
import nx.pingwheel.common.core.GameContext;
import nx.pingwheel.common.network.PingLocationC2SPacket;
import nx.pingwheel.common.platform.IPlatformNetworkService;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Ping Wheel's ping action with the astral pick when that applies.
 */
@Pseudo
@Mixin(targets = "nx.pingwheel.common.core.PingController", remap = false)
public abstract class PingWheelControllerMixin {
    @Shadow
    private static int pingSequence;

    @Shadow
    @Final
    private static ClientConfig CLIENT_CONFIG;

    @Inject(method = "performPingAction", at = @At("HEAD"), cancellable = true)
    private static void stellar$opticalPing(float partial, CallbackInfo ci) {
        // If either check fails, Ping Wheel's normal ping runs untouched.
        if (!AstralPingClient.primary() || !AstralPingClient.context()) {
            return;
        }
        // Reach is the smaller of the configured raycast and ping distances
        var hit = AstralPingClient.pick(
                partial,
                Math.min(
                        CLIENT_CONFIG.getRaycastDistance(),
                        CLIENT_CONFIG.getPingDistance()));
        // With a raycast distance of 512 and a ping distance of 256, the reach above is 256. A hit
        // reuses the current pingSequence without advancing it and is tagged with the current
        // dimension; a miss sends nothing.
        if (hit != null) {
            IPlatformNetworkService.INSTANCE.sendToServer(new PingLocationC2SPacket(
                    CLIENT_CONFIG.getChannel(),
                    hit.position(),
                    hit.entity(),
                    pingSequence,
                    GameContext.getDimension()));
        }
        // Cancelled even on a miss, so once both checks pass Ping Wheel never falls back to its
        // own ping action.
        ci.cancel();
    }
}
