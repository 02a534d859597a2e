/*
 * Accessor mixin that gives code outside the class RenderChunkRegion's level, minimum chunk
 * coordinates and per-chunk lookup, and makes RenderChunkRegion a
 * PlanetBlockCoordinates.PlanetLevelView.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetBlockCoordinates;

import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderChunkRegion.class)
public interface RenderChunkRegionAccessor extends PlanetBlockCoordinates.PlanetLevelView {
    @Accessor("level")
    Level stellarAscent$level();

    @Accessor("minChunkX")
    int stellarAscent$minChunkX();

    @Accessor("minChunkZ")
    int stellarAscent$minChunkZ();

    /**
     * Invokes the region's getChunk with chunk coordinates, not block coordinates.
     */
    @Invoker("getChunk")
    RenderChunk stellarAscent$chunk(int chunkX, int chunkZ);
}
