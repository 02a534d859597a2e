package com.obrolio.stellarascent.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Direct access to the original fiddled-distance math of BiomeManager, outside any memo. */
@Mixin(BiomeManager.class)
public interface NativeBiomeDistanceAccess {
    /**
     * Calls the private static getFiddledDistance, so validation and replay can compare the memo
     * with the unwrapped native result bit for bit.
     */
    @Invoker("getFiddledDistance")
    static double stellarAscent$distance(long seed, int x, int y, int z,
            double xFraction, double yFraction, double zFraction) {
        // Never runs: the Invoker replaces the body with a call to
        // BiomeManager.getFiddledDistance.
        throw new AssertionError();
    }
}
