/*
 * Mixin accessor that makes Sable's LevelAccelerator implement
 * PlanetBlockCoordinates.PlanetLevelView, returning its private level field from
 * stellarAscent$level.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetBlockCoordinates;

import dev.ryanhcode.sable.util.LevelAccelerator;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level behind Sable's level accelerator. */
@Mixin(value = LevelAccelerator.class, remap = false)
public interface SableLevelViewAccessor extends PlanetBlockCoordinates.PlanetLevelView {

    @Override
    @Accessor("level")
    Level stellarAscent$level();
}
