package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.physics.ThrusterFailures;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.propulsionteam.propulsionsimulated.content.thruster.FluidThrusterProperties;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterFuelManager;
import dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterParticleType;
import dev.propulsionteam.propulsionsimulated.content.thruster.thruster.ThrusterBlockEntity;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.Fluid;

/** Physics for thrusters that are directly supplied with Dark Matter. */
public final class DarkMatterFuel {
    /** How many times longer Dark Matter lasts than the best other fuel. */
    public static final float LONGEVITY = 1_000.0F;

    /** Whether the fluid is Dark Matter, source or flowing. */
    public static boolean dark(Fluid fluid) {
        // Checking isBound first keeps this callable before registration finishes; until then
        // nothing counts as Dark Matter.
        return StarforgeContent.DARK_MATTER.isBound()
                && (fluid == StarforgeContent.DARK_MATTER.get()
                || fluid == StarforgeContent.FLOWING_DARK_MATTER.get());
    }

    /**
     * Divides the lowest other consumption multiplier by the longevity factor;
     * falls back to 0.001 when no usable value was found.
     */
    public static float consumption(float best) {
        // Example: a best multiplier of 0.5 gives 0.0005. Zero, negative, infinite or NaN input
        // gives 0.001, so the result is always positive and finite.
        return best > 0.0F && Float.isFinite(best) ? best / LONGEVITY : 0.001F;
    }

    /** Dark Matter supplies its own conventional flame but no fuel effects. */
    public static FluidThrusterProperties properties() {
        // Make Dark Matter last 1000x the finite liquid fuel with the lowest
        // burn; the fuel itself is not considered in this minimum.
        float best = Float.POSITIVE_INFINITY;
        for (Fluid f : BuiltInRegistries.FLUID) {
            // Flowing variants are skipped so each fuel is counted once, and Dark Matter is
            // excluded so its own low rate never feeds back into the minimum.
            if (dark(f) || !f.isSource(f.defaultFluidState())) continue;
            FluidThrusterProperties p = ThrusterFuelManager.getProperties(f);
            if (p != null
                    && p.consumptionMultiplier() > 0.0F
                    && Float.isFinite(p.consumptionMultiplier())) {
                // If no fluid qualifies, best stays infinite and consumption falls back to 0.001.
                best = Math.min(best, p.consumptionMultiplier());
            }
        }
        // The empty effect list means Dark Matter applies no fuel effects.
        return new FluidThrusterProperties(1.0F, consumption(best),
                ThrusterParticleType.PLUME, List.of(), 0x9D61EB, true);
    }

    /**
     * Reports a burn research event only on the server thread, from the controlling thruster,
     * while it is producing thrust on Dark Matter and is not broken.
     */
    public static void used(ThrusterBlockEntity engine) {
        if (engine.getLevel() instanceof ServerLevel level
                && level.getServer().isSameThread()
                && engine.isController()
                && engine.getCurrentThrust() > 0.0F
                && dark(engine.fluidStack().getFluid())
                && !ThrusterFailures.broken(engine)) {
            ResearchService.eventAt(engine, "dark_matter_burn");
        }
    }

    private DarkMatterFuel() {}
}
