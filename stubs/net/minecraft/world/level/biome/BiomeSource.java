// Plain stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSource: only what this project calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource {
    /** A biome source as a map: its registered type name under "type", then the fields of its own codec. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @SuppressWarnings("unchecked")
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource input) {
            ResourceLocation type = BuiltInRegistries.BIOME_SOURCE.getKey(input.codec());
            if (type == null) return DataResult.error(() -> "Unregistered biome source " + input);
            return ((MapCodec<BiomeSource>) input.codec()).encode(input, ops, ops.emptyMap()).flatMap(map -> ops.set(map, "type", ops.createString(type.toString())));
        }
        @Override public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "type").flatMap(ops::getStringValue).flatMap(name -> {
                // A malformed name makes ResourceLocation.parse throw here, where Minecraft's
                // dispatch codec returns an error result.
                MapCodec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.get(ResourceLocation.parse(name));
                return codec == null ? DataResult.<BiomeSource>error(() -> "Unknown biome source " + name) : codec.decode(ops, input).map(s -> (BiomeSource) s);
            });
        }
    };
    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /**
     * Caches a mutable LinkedHashSet that callers can change, where Minecraft memoizes an
     * immutable set.
     */
    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) possibleBiomes = collectPossibleBiomes().distinct().collect(Collectors.toCollection(java.util.LinkedHashSet::new));
        return possibleBiomes;
    }

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
