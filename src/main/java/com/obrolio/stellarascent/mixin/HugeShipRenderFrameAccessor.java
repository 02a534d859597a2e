/*
 * Exposes a setter for ClientSubLevel's lastRenderPosePartialTick field.
 */
package com.obrolio.stellarascent.mixin;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = ClientSubLevel.class, remap = false)
public interface HugeShipRenderFrameAccessor {
    /**
     * A void method taking one argument makes this accessor a setter, so calling it overwrites the
     * stored partial tick.
     */
    @Accessor("lastRenderPosePartialTick")
    void stellarAscent$invalidateRender(float partialTick);
}
