// Plain stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: only what this project calls.
package net.minecraft.world.level.biome;

public interface BiomeManager {
    public static interface NoiseBiomeSource {}
}
