// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<T> {
}
