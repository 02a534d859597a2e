// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction: only what this project calls.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    public static interface ContextProvider {}
    public static interface FunctionContext {}
    public static interface SimpleFunction {}
    public static class SinglePointContext {}
}
