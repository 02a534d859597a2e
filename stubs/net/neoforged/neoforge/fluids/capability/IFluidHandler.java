// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.capability.IFluidHandler: only what this project calls.
package net.neoforged.neoforge.fluids.capability;

public class IFluidHandler {
    public static class FluidAction {}
}
