// Plain stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList: only what this project calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public record MultiNoiseBiomeSourceParameterList(Climate.ParameterList<Holder<Biome>> parameters) {
}
