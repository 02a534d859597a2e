/*
 * Runs before each particle tick. Particles holding NaN or infinite coordinates or velocity are
 * removed and skip the tick; finite ones get cabin forces and then the vanilla tick.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CabinParticleForces;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Removes particles whose position or motion is not finite and applies cabin forces to the rest
 * before the vanilla tick.
 */
@Mixin(value = ParticleEngine.class, priority = 900)
public abstract class CabinParticleTickMixin {

    @Inject(method = "tickParticle", at = @At("HEAD"), cancellable = true)
    private void cabin(Particle particle, CallbackInfo ci) {
        CabinParticleAccess p = (CabinParticleAccess) (Object) particle;
        // Double.isFinite rejects both NaN and ±infinity, so a particle whose velocity became NaN,
        // for example from 0.0 / 0.0, is caught here.
        if (!Double.isFinite(p.stellarX()) || !Double.isFinite(p.stellarY())
                || !Double.isFinite(p.stellarZ()) || !Double.isFinite(p.stellarDX())
                || !Double.isFinite(p.stellarDY()) || !Double.isFinite(p.stellarDZ())) {
            // Removal marks the particle as dead, and cancelling skips the vanilla tick for it
            // this time.
            particle.remove();
            ci.cancel();
            return;
        }
        // Forces are applied before the vanilla tick, so changes to motion or gravity take effect
        // in this same tick.
        CabinParticleForces.tick(particle);
    }
}
