/*
 * Skips PingWheel's world ping rendering unless AstralPingClient reports the primary pass. Any
 * render pass that is not primary draws no pings, and the wrapped method is not called at all.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.AstralPingClient;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import nx.pingwheel.common.render.WorldRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Lets PingWheel render its world pings only during the primary render pass.
 */
@Pseudo
@Mixin(targets = "nx.pingwheel.common.CommonClient", remap = false)
public abstract class PingWheelWorldMixin {

    @WrapMethod(method = "onRenderWorld")
    private void stellar$primary(WorldRenderContext context, Operation<Void> original) {
        if (AstralPingClient.primary()) {
            original.call(context);
        }
    }
}
