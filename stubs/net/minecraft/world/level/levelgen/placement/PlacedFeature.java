// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: only what this project calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * Unlike Minecraft's record, this one has no list of placement modifiers.
 */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
    public Stream<ConfiguredFeature<?, ?>> getFeatures() { return feature.value().getFeatures(); }
}
