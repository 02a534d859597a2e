// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.Aquifer: only what this project calls.
package net.minecraft.world.level.levelgen;

public class Aquifer {
    public static class FluidPicker {}
}
