// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration: only what this project calls.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.stream.Stream;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public interface FeatureConfiguration {
    /** The features nested in this configuration, such as the choices of a random selector. */
    default Stream<ConfiguredFeature<?, ?>> getFeatures() { return Stream.empty(); }
}
