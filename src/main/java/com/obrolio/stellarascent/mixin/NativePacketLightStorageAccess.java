/*
 * Accessor and invoker mixin that opens up LayerLightSectionStorage: its queued section data, its
 * per-section state bytes, its visible and updating storage maps, and its lightOnInSection check.
 */
package com.obrolio.stellarascent.mixin;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LayerLightSectionStorage.class)
public interface NativePacketLightStorageAccess {
    @Accessor("queuedSections")
    Long2ObjectMap<DataLayer> stellarAscent$queuedLight();

    @Accessor("sectionStates")
    Long2ByteMap stellarAscent$lightStates();

    @Accessor("visibleSectionData")
    DataLayerStorageMap<?> stellarAscent$visibleLight();

    @Accessor("updatingSectionData")
    DataLayerStorageMap<?> stellarAscent$updatingLight();

    /**
     * Calls the storage's own lightOnInSection for a packed section position, so callers get the
     * vanilla answer rather than a copy of its logic.
     */
    @Invoker("lightOnInSection")
    boolean stellarAscent$lightEnabled(long sectionPos);
}
