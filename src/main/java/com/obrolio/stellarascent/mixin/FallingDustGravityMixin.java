/*
 * Drives client falling dust particles under planet or cabin gravity. On planets the vanilla
 * terminal speed clamp is bypassed. After each tick, the vanilla fall step is undone, and outside
 * a cabin the planet's acceleration is applied, with speed along its direction capped.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CabinParticleForces;
import com.obrolio.stellarascent.client.ClientSpaceState;
import com.obrolio.stellarascent.client.PlanetParticleForces;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FallingDustParticle;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FallingDustParticle.class)
public abstract class FallingDustGravityMixin extends TextureSheetParticle {
    protected FallingDustGravityMixin(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Ljava/lang/Math;max(DD)D"))
    private double stellarAscent$terminalSpeed(double speed, double floor) {
        // Off planets the vanilla floor clamp is kept; on planets the value passes through
        // unclamped, and the directional cap below takes its place.
        return ClientSpaceState.planetary() ? speed : Math.max(speed, floor);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void stellarAscent$fall(CallbackInfo ci) {
        // Particles past their lifetime get no extra force.
        if (age > lifetime) return;
        if (CabinParticleForces.active(this)) {
            // In a cabin, 0.003 is added back to yd, cancelling vanilla's downward step of the
            // same size, and nothing else is applied.
            yd += 0.003F;
            return;
        }
        Vec3 force = PlanetParticleForces.acceleration(x, y, z, 0.003F);
        // A null force means no planet acceleration applies here, so the vanilla motion stays as
        // it is.
        if (force == null) return;
        // Undoes vanilla's 0.003 fall before the planet's own acceleration is added.
        yd += 0.003F;
        xd += force.x;
        yd += force.y;
        zd += force.z;
        Vec3 down = force.normalize();
        // speed is the velocity component along the unit down vector. Only that component is
        // trimmed to 0.14, e.g. speed 0.2 removes 0.06 along down, and sideways motion is left
        // intact.
        double speed = xd * down.x + yd * down.y + zd * down.z;
        if (speed > 0.14D) {
            xd -= down.x * (speed - 0.14D);
            yd -= down.y * (speed - 0.14D);
            zd -= down.z * (speed - 0.14D);
        }
    }
}
