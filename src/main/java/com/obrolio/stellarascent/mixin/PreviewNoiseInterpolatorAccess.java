/*
 * Invokers for the noise interpolator's private per-axis update methods, letting outside code step
 * its interpolation along Y, X and Z with a supplied value.
 */
package com.obrolio.stellarascent.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$NoiseInterpolator")
public interface PreviewNoiseInterpolatorAccess {
    @Invoker("updateForY") void stellarAscent$updateY(double value);
    @Invoker("updateForX") void stellarAscent$updateX(double value);
    @Invoker("updateForZ") void stellarAscent$updateZ(double value);
}
