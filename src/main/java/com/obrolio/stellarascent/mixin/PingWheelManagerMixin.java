/*
 * Wraps each getPingDistance call inside Ping Wheel's acceptPingPacket. If the packet's entity and
 * position decode to an astral target, Integer.MAX_VALUE replaces the configured distance, so a
 * distance limit compared against it cannot reject the ping. Other packets see the configured
 * value unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.AstralPingTarget;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import nx.pingwheel.common.config.ClientConfig;
import nx.pingwheel.common.network.PingLocationS2CPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lifts the ping distance limit for incoming pings that decode as astral targets.
 */
@Pseudo
@Mixin(targets = "nx.pingwheel.common.core.PingManager", remap = false)
public abstract class PingWheelManagerMixin {
    @WrapOperation(
            method = "acceptPingPacket",
            at = @At(
                    value = "INVOKE",
                    target = "Lnx/pingwheel/common/config/ClientConfig;getPingDistance()I"))
    private static int stellar$astronomicalRange(
            ClientConfig config, Operation<Integer> original, PingLocationS2CPacket packet) {
        // A null result from decode marks an ordinary ping.
        return AstralPingTarget.decode(packet.entity(), packet.pos()) == null
                ? original.call(config)
                : Integer.MAX_VALUE;
    }
}
