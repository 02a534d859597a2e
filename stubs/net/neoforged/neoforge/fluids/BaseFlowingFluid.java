// Plain stand-in for NeoForge's net.neoforged.neoforge.fluids.BaseFlowingFluid: only what this project calls.
package net.neoforged.neoforge.fluids;

public class BaseFlowingFluid {
    public static class Flowing {}
    public static class Properties {}
    public static class Source<T> {}
}
