// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what this project calls.
package net.minecraft.world.level.biome;

public class Climate {
    public static class ParameterList<T> {}
    public static class ParameterPoint {}
    public static class Sampler<T> {}
}
