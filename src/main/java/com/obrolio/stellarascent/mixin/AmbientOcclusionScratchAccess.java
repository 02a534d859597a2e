package com.obrolio.stellarascent.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Accessors for the per-quad brightness and lightmap arrays of AmbientOcclusionFace.
@Mixin(targets = "net.minecraft.client.renderer.block.ModelBlockRenderer$AmbientOcclusionFace")
public interface AmbientOcclusionScratchAccess {
    /**
     * Field names must match AmbientOcclusionFace exactly or the accessor fails to apply.
     */
    @Accessor("brightness")
    float[] stellarAscent$brightness();

    @Accessor("lightmap")
    int[] stellarAscent$lightmap();
}
