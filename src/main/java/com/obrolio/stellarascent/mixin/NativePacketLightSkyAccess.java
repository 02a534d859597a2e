/*
 * Mixin accessor that exposes two private fields of the sky light section map, its topSections map
 * and its currentLowestY value, through generated getter methods.
 */
package com.obrolio.stellarascent.mixin;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.lighting.SkyLightSectionStorage$SkyDataLayerStorageMap")
public interface NativePacketLightSkyAccess {
    @Accessor("topSections")
    Long2IntOpenHashMap stellarAscent$skyTops();

    @Accessor("currentLowestY")
    int stellarAscent$skyLowest();
}
