// Plain stand-in for the host mod dev.propulsionteam.propulsionsimulated.content.thruster.SolidThrusterFuelManager: only what this project calls.
package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.world.item.ItemStack;


/** The solid fuels, by item. */
public class SolidThrusterFuelManager {
    /** Ticks one item of the stack burns, or null when it is no fuel; fuels come from data packs, and none are loaded here. */
    public static Integer getProperties(ItemStack stack) { return null; }
}
