// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration: only what this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class FeatureConfiguration {
}
