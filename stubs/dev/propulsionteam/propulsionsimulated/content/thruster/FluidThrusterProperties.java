// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.FluidThrusterProperties: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import java.util.List;

/** What a fuel gives a thruster: thrust and consumption multipliers, exhaust look and effects. */
public record FluidThrusterProperties(float thrustMultiplier, float consumptionMultiplier, ThrusterParticleType particleType,
                                      List<?> effects, int color, boolean emissive) {
}
