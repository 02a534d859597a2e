/*
 * Makes Sable's EmbeddedPlotLevelAccessor satisfy PlanetEmbeddedView, with stellarAscent$plot
 * generated as a getter for the accessor's private plot field.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetBlockCoordinates;

import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = EmbeddedPlotLevelAccessor.class, remap = false)
public interface SableEmbeddedViewAccessor extends PlanetBlockCoordinates.PlanetEmbeddedView {
    @Accessor("plot")
    @Override
    LevelPlot stellarAscent$plot();
}
