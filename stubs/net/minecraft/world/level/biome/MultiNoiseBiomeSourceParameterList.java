// Plain stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList: only what this project calls.
package net.minecraft.world.level.biome;

public class MultiNoiseBiomeSourceParameterList {
}
