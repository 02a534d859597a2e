// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what this project calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
    public static class Properties {}
}
