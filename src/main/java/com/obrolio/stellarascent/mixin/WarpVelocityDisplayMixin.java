/*
 * Replaces the velocity sensor display source's line with the speed that the sensor mixin stores
 * and exposes through VelocityReadout. The absolute value is shown, so motion against the sensor
 * axis reads as a positive speed.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.FlightSettings;
import com.obrolio.stellarascent.physics.VelocityReadout;
import com.simibubi.create.content.redstone.displayLink.DisplayLinkContext;
import com.simibubi.create.content.redstone.displayLink.target.DisplayTargetStats;

import dev.simulated_team.simulated.content.display_sources.VelocitySensorDisplaySource;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Display link line for the velocity sensor: shows the sensor's stored speed,
 * formatted by {@code FlightSettings.format}, the same value the goggle tooltip shows.
 */
@Mixin(value = VelocitySensorDisplaySource.class, remap = false)
public abstract class WarpVelocityDisplayMixin {

    @Inject(method = "provideLine", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$fullPrecision(
            final DisplayLinkContext context,
            final DisplayTargetStats stats,
            final CallbackInfoReturnable<MutableComponent> ci
    ) {
        // Sources whose block entity is not a VelocityReadout fall through to the original line.
        if (context.getSourceBlockEntity() instanceof final VelocityReadout readout) {
            // Example: a stored speed of -12.5 becomes the text of FlightSettings.format(12.5).
            ci.setReturnValue(Component.literal(FlightSettings.format(
                    Math.abs(readout.stellarAscent$velocity())
            )));
        }
    }
}
