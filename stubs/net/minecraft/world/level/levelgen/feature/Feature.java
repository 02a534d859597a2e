// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
