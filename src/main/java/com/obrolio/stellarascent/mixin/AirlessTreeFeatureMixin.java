package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.PlanetBiomeSource;
import com.obrolio.stellarascent.world.PlanetLife;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Trees and huge mushrooms are not placed where the planet biome source reports
// no air; a server level that has air at the origin always allows them.
@Mixin({ TreeFeature.class, AbstractHugeMushroomFeature.class })
public abstract class AirlessTreeFeatureMixin {
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$noAirNoTrees(FeaturePlaceContext<?> context,
            CallbackInfoReturnable<Boolean> ci) {
        // A server level with air at the origin returns early, so the biome source is not
        // consulted there.
        if (context.level() instanceof ServerLevel server
                && !PlanetLife.airless(server, context.origin())) return;
        // Only reached when the level is not a ServerLevel or is airless; then a PlanetBiomeSource
        // reporting no air makes place return false.
        if (context.chunkGenerator().getBiomeSource() instanceof PlanetBiomeSource source
                && source.airlessAt(context.origin())) ci.setReturnValue(false);
    }
}
