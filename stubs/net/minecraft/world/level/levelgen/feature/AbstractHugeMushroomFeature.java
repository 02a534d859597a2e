// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.AbstractHugeMushroomFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class AbstractHugeMushroomFeature extends Feature<FeatureConfiguration> {
}
