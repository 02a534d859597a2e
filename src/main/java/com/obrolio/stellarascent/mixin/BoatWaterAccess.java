/*
 * Invoker accessor that exposes Boat's private getStatus and floatBoat to other code.
 */
package com.obrolio.stellarascent.mixin;

import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Boat.class)
public interface BoatWaterAccess {
    @Invoker("getStatus") Boat.Status stellarAscent$status();
    @Invoker("floatBoat") void stellarAscent$floatBoat();
}
