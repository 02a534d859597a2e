/*
 * Setter accessors that let callers overwrite the last position and last value remembered by the
 * noise chunk's two-dimensional cache.
 */
package com.obrolio.stellarascent.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$Cache2D")
public interface PreviewNoiseCache2DAccess {
    @Accessor("lastPos2D")
    void stellarAscent$resetPosition(long position);

    @Accessor("lastValue")
    void stellarAscent$resetValue(double value);
}
