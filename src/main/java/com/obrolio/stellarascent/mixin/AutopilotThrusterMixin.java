/*
 * Adds autopilot thrust estimates to thruster block entities and marks which thruster's physics
 * tick is running. FlightBrakes.engine is called with this block entity at the head of
 * sable$physicsTick, and endEngine is called at its return, so FlightBrakes code run in between
 * sees the current thruster; the two calls must stay paired. stellar$rated gives the raw thrust
 * cap scaled by size. stellar$capacity turns that into the force available now, and prefers
 * measured thrust once the engine is running.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.AutopilotThruster;
import com.obrolio.stellarascent.physics.FlightBrakes;
import com.obrolio.stellarascent.physics.ThrusterFailures;

import dev.propulsionteam.propulsionsimulated.PropulsionConfig;
import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager;
import dev.propulsionteam.propulsionsimulated.content.thruster.solid_fuel_thruster.SolidFuelThrusterBlockEntity;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = AbstractThrusterBlockEntity.class, remap = false)
public abstract class AutopilotThrusterMixin implements AutopilotThruster {

    @Inject(method = "sable$physicsTick", at = @At("HEAD"))
    private void stellar$observeStart(ServerSubLevel body, RigidBodyHandle handle,
                                      double seconds, CallbackInfo c) {
        FlightBrakes.engine((AbstractThrusterBlockEntity) (Object) this);
    }

    @Inject(method = "sable$physicsTick", at = @At("RETURN"))
    private void stellar$observeEnd(ServerSubLevel body, RigidBodyHandle handle,
                                    double seconds, CallbackInfo c) {
        FlightBrakes.endEngine();
    }

    @Shadow protected abstract double getRawThrustCap();

    @Shadow protected abstract double calculateAtmosphericFactor();

    @Shadow protected abstract float calculateObstructionEffect();

    @Shadow protected abstract boolean isWorking();

    @Override
    public double stellar$rated() {
        AbstractThrusterBlockEntity be = (AbstractThrusterBlockEntity) (Object) this;
        double base = getRawThrustCap();
        if (!be.isCreative()) {
            // Width is floored at 1 and cubed: width 2 gives 8 times the raw cap, width 3 gives
            // 27.
            base *= Math.pow(Math.max(1, be.width), 3);
        }
        // NaN or infinite values become 0 and negatives are clamped to 0, so callers get a finite,
        // non-negative force.
        return Double.isFinite(base) ? Math.max(0, base) : 0;
    }

    @Override
    public double stellar$capacity() {
        AbstractThrusterBlockEntity be = (AbstractThrusterBlockEntity) (Object) this;
        if (ThrusterFailures.broken(be)) return 0;
        // Solid-fuel thrusters count as ready when their fuel stack has known fuel properties;
        // other kinds use isWorking.
        boolean ready = be instanceof SolidFuelThrusterBlockEntity s
                ? SolidThrusterFuelManager.getProperties(s.getFuelStack()) != null : isWorking();
        // Capacity is 0 for a non-controller block, for a thruster with no empty blocks, or for
        // one that is not ready.
        if (!be.isController() || be.getEmptyBlocks() <= 0 || !ready) return 0;
        double result = stellar$rated() * calculateAtmosphericFactor();
        double throttle = be.isCreative() ? be.getEffectiveThrottle() : be.getEffectiveThrustPercentage();
        // When throttle is above 3%, startup is past 95% and thrust is positive, the live thrust
        // is converted to kN and divided by the throttle to estimate full-throttle force,
        // replacing the atmospheric estimate. Example: 500 units at 10 units per kN and throttle
        // 0.5 gives 500 / 10 / 0.5 = 100.
        if (throttle > .03 && be.getStartupProgress() > .95 && be.getCurrentThrust() > 0) {
            result = be.getCurrentThrust()
                    / PropulsionConfig.getThrustUnitsPerKnOrDefault() / throttle;
        } else if (!be.isCreative()) {
            // Otherwise scale the rated force by the obstruction loss.
            result *= Math.clamp(calculateObstructionEffect(), 0F, 1F);
        }
        return Double.isFinite(result) ? Math.max(0, result) : 0;
    }
}
