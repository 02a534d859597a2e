/*
 * Gives other code the raw byte array and the default value of a light data layer, which are
 * otherwise private fields.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.chunk.DataLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DataLayer.class)
public interface NativePacketLightDataAccess {
    @Accessor("data") byte[] stellarAscent$lightBytes();
    @Accessor("defaultValue") int stellarAscent$lightDefault();
}
