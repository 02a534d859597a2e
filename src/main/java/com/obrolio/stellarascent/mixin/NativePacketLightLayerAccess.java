/*
 * Gives other code the section storage of a block or sky light engine, which holds that engine's
 * light layers per section.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LightEngine.class)
public interface NativePacketLightLayerAccess {
    @Accessor("storage") LayerLightSectionStorage<?> stellarAscent$lightStorage();
}
