// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what this project calls.
package net.minecraft.world.level.biome;

public class Biome {
    public static class Precipitation {}
}
