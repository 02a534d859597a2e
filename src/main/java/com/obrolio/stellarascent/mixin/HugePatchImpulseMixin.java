/*
 * Two injections at the head of the Rapier pipeline's impulse methods let HugePlanetDynamics see
 * each impulse first. A true result cancels the original call, and a false one lets it run
 * unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.HugePlanetDynamics;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands impulses on a planet's surface patch to the whole planet; an impulse the planet took is
 * not applied to the patch body itself.
 */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class HugePatchImpulseMixin {
    /**
     * Covers the impulse applied at a world point. body, point and impulse are passed on as given.
     */
    @Inject(method = "applyImpulse", at = @At("HEAD"), cancellable = true)
    private void stellarascent$planetPointImpulse(PhysicsPipelineBody body, Vector3dc point,
                                                  Vector3dc impulse, CallbackInfo ci) {
        if (HugePlanetDynamics.impulseAt(body, point, impulse)) ci.cancel();
    }

    /**
     * Covers the split linear and angular form. The wake flag is not passed on, so it only takes
     * effect when the original method runs.
     */
    @Inject(method = "applyLinearAndAngularImpulse", at = @At("HEAD"), cancellable = true)
    private void stellarascent$planetImpulse(PhysicsPipelineBody body, Vector3dc linear,
                                             Vector3dc angular, boolean wake, CallbackInfo ci) {
        if (HugePlanetDynamics.impulse(body, linear, angular)) ci.cancel();
    }
}
