/*
 * Wraps the getFiddledDistance call inside BiomeManager.getBiome(BlockPos), so each distance comes
 * from NativeBiomeDistanceMemo. The memo receives the original operation and a source that
 * forwards arguments to it. When NativeBiomeDistanceReplay is enabled, every returned value is
 * also reported to the memo's replay observer along with its inputs.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeBiomeDistanceMemo;
import com.obrolio.stellarascent.client.NativeBiomeDistanceReplay;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Routes the biome blend's fiddled-distance calls in getBiome through a memo. */
@Mixin(BiomeManager.class)
public abstract class NativeBiomeDistanceMixin {
    /**
     * One shared lambda that calls the wrapped operation with the same seed, cell coordinates and
     * fractions, whenever the memo needs the original result.
     */
    @Unique private static final NativeBiomeDistanceMemo.Source<Operation<Double>>
        stellarAscent$nativeDistance =
        (operation, swappedSeed, x, y, z, zoomX, zoomY, zoomZ) -> operation.call(
            swappedSeed, x, y, z, zoomX, zoomY, zoomZ
        );

    /**
     * require 0 lets loading go on if the call is not found. allow 1 makes loading fail if more
     * than one call matches.
     */
    @WrapOperation(
        method = "getBiome(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Holder;",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/BiomeManager;getFiddledDistance(JIIIDDD)D"
        ),
        require = 0,
        allow = 1
    )
    private static double stellarAscent$distance(
        long swappedSeed, int x, int y, int z, double xFraction, double yFraction,
        double zFraction, Operation<Double> operation
    ) {
        // The memo alone decides whether the original distance is computed or a stored value is
        // reused.
        double value = NativeBiomeDistanceMemo.distance(
            swappedSeed, x, y, z, xFraction, yFraction, zFraction, operation,
            stellarAscent$nativeDistance
        );
        if (NativeBiomeDistanceReplay.ENABLED) {
            NativeBiomeDistanceMemo.observeReplay(
                swappedSeed, x, y, z, xFraction, yFraction, zFraction, value
            );
        }
        return value;
    }
}
