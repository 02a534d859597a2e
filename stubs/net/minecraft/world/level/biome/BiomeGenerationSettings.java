// Plain stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: only what this project calls.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The placed features of a biome, one set per generation step. */
public record BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
}
