/*
 * Gives each thruster block entity a fuel factor and a failure factor, both 1.0 until set, exposed
 * through ResearchThruster. Every 20 game ticks, at the start of the thruster's tick,
 * ResearchEngines.refresh is called for it.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.research.ResearchEngines;
import com.obrolio.stellarascent.world.research.ResearchThruster;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = AbstractThrusterBlockEntity.class, remap = false)
public abstract class ThrusterResearchMixin implements ResearchThruster {
    /**
     * Volatile makes each write visible to other threads. The two fields are written one after the
     * other, not as one atomic pair.
     */
    @Unique private volatile double stellar$fuel = 1.0;
    @Unique private volatile double stellar$failure = 1.0;

    @Override public double stellar$fuelFactor() { return stellar$fuel; }

    @Override public double stellar$failureFactor() { return stellar$failure; }

    @Override
    public void stellar$researchFactors(double fuel, double failure) {
        stellar$fuel = fuel;
        stellar$failure = failure;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void stellar$refresh(CallbackInfo c) {
        AbstractThrusterBlockEntity be = (AbstractThrusterBlockEntity) (Object) this;
        // A null level skips the refresh. Game time modulo 20 equal to 0 selects ticks 0, 20, 40
        // and so on.
        if (be.getLevel() != null && be.getLevel().getGameTime() % 20L == 0L)
            ResearchEngines.refresh(be);
    }
}
