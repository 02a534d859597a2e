// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.templates.FluidTank: only what this project calls.
package net.neoforged.neoforge.fluids.capability.templates;

public class FluidTank {
}
