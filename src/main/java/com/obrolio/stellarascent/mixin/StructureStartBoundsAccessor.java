/*
 * Generates a setter for StructureStart's private cachedBoundingBox; whatever box the caller
 * passes is stored there, whatever the method name suggests.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureStart.class)
public interface StructureStartBoundsAccessor {
    @Accessor("cachedBoundingBox")
    void stellarAscent$clearBounds(BoundingBox value);
}
