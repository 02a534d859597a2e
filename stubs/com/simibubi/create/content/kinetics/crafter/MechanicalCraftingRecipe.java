// Plain stand-in for the host mod com.simibubi.create.content.kinetics.crafter.MechanicalCraftingRecipe: only what this project calls.
package com.simibubi.create.content.kinetics.crafter;

public class MechanicalCraftingRecipe {
}
