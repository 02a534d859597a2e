/*
 * Injects at the head of three static DimensionPhysicsData lookups. Each one cancels with a mod
 * value only when its condition holds; otherwise Sable's own result stands. Gravity is zeroed in
 * the overworld during native validation or in a physics-vacuum world. Pressure and drag follow
 * validation, the client huge world or orbital scene rules.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.PlanetAtmosphere;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.world.huge.HugeNativeValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Overrides Sable's gravity, air pressure and drag for vacuum and planet-atmosphere worlds. */
@Mixin(value = DimensionPhysicsData.class, remap = false)
public abstract class SableSpaceEnvironmentMixin {

    @Inject(method = "getGravity", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$validationVacuum(Level level, CallbackInfoReturnable<Vector3d> cir) {
        // Both triggers apply only to the overworld. A new zero vector is returned on each call.
        if ((HugeNativeValidation.enabled() || HugeWorldFormat.physicsVacuum(level))
                && level.dimension() == Level.OVERWORLD) {
            cir.setReturnValue(new Vector3d());
        }
    }

    @Inject(method = "getAirPressure", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$localAtmosphere(Level level, Vector3dc position,
                                                      CallbackInfoReturnable<Double> cir) {
        // The branches are checked in order and the first one wins. Validation in the overworld
        // gives zero pressure. On a client with the huge world enabled, the base pressure (1.0
        // when absent) is scaled by PlanetAtmosphere at the position; with base 1.0 and a factor
        // of 0.25 the result is 0.25. That client branch comes first, so SceneOrbitalGravity is
        // never consulted there. Otherwise, orbital or vacuum worlds scale the base by
        // SceneOrbitalGravity.pressure.
        if (HugeNativeValidation.enabled() && level.dimension() == Level.OVERWORLD) {
            cir.setReturnValue(0.0);
        } else if (level.isClientSide && ClientHugeWorld.enabled()) {
            cir.setReturnValue(DimensionPhysicsData.getDefault(level).basePressure().orElse(1.0)
                    * PlanetAtmosphere.pressure(new Vec3(position.x(), position.y(), position.z())));
        } else if (SceneOrbitalGravity.active(level) || HugeWorldFormat.physicsVacuum(level)) {
            cir.setReturnValue(DimensionPhysicsData.getDefault(level).basePressure().orElse(1.0)
                    * SceneOrbitalGravity.pressure(level, new Vec3(position.x(), position.y(), position.z())));
        }
    }

    @Inject(method = "getUniversalDrag", at = @At("HEAD"), cancellable = true)
    private static void stellarAscent$noVacuumFriction(ServerLevel level, CallbackInfoReturnable<Double> cir) {
        // Unlike gravity there is no overworld check, so any level in an orbital scene or physics
        // vacuum has zero drag.
        if (SceneOrbitalGravity.active(level) || HugeWorldFormat.physicsVacuum(level)) {
            cir.setReturnValue(0.0);
        }
    }
}
