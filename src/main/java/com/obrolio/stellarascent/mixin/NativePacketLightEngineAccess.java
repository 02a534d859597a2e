/*
 * Gives other code the separate block-light and sky-light engines that a level light engine
 * otherwise holds in private fields.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelLightEngine.class)
public interface NativePacketLightEngineAccess {
    @Accessor("blockEngine") LightEngine<?, ?> stellarAscent$blockLight();
    @Accessor("skyEngine") LightEngine<?, ?> stellarAscent$skyLight();
}
