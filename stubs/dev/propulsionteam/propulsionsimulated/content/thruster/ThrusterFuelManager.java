// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.ThrusterFuelManager: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.world.level.material.Fluid;


/** The fuels liquid thrusters burn. */
public class ThrusterFuelManager {
    /** The fuel properties of a fluid, or null; fuels come from data packs, and none are loaded here. */
    public static FluidThrusterProperties getProperties(Fluid fluid) { return null; }
}
