// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.stream.Stream;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** Writes a feature's configuration; ore configurations as their target states under "targets". Reading back is not offered. */
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ConfiguredFeature<?, ?> feature) {
            T config = ops.emptyMap();
            if (feature.config() instanceof OreConfiguration ore) {
                Stream<T> targets = ore.targetStates.stream().map(t -> BlockState.CODEC.encodeStart(ops, t.state).result().orElse(ops.empty()))
                    .map(state -> ops.set(ops.emptyMap(), "state", state).result().orElse(ops.emptyMap()));
                config = ops.set(config, "targets", ops.createList(targets)).result().orElse(config);
            }
            // Minecraft's codec also writes the feature's type and every configuration field; this
            // output holds only "config", which stays an empty map for any configuration that is
            // not an ore one.
            return ops.set(ops.emptyMap(), "config", config);
        }
        @Override public <T> DataResult<ConfiguredFeature<?, ?>> parse(DynamicOps<T> ops, T input) { return DataResult.error(() -> "Configured features are not read in the stand-in"); }
    };

    public Stream<ConfiguredFeature<?, ?>> getFeatures() { return Stream.concat(Stream.of(this), config.getFeatures()); }
}
