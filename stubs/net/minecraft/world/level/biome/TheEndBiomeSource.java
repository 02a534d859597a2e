// Plain stand-in for Minecraft's net.minecraft.world.level.biome.TheEndBiomeSource: only what this project calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;

/** The end: the main island near the origin, the outer islands beyond 1024 blocks. */
public class TheEndBiomeSource extends BiomeSource {
    private final Holder<Biome> end;
    private final Holder<Biome> highlands;

    private TheEndBiomeSource(Holder<Biome> end, Holder<Biome> highlands) { this.end = end; this.highlands = highlands; }

    public static TheEndBiomeSource create(HolderGetter<Biome> biomes) {
        return new TheEndBiomeSource(biomes.getOrThrow(key("the_end")), biomes.getOrThrow(key("end_highlands")));
    }
    private static net.minecraft.resources.ResourceKey<Biome> key(String name) { return net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, net.minecraft.resources.ResourceLocation.withDefaultNamespace(name)); }

    @Override protected MapCodec<? extends BiomeSource> codec() { return MapCodec.unit(this); }
    @Override protected Stream<Holder<Biome>> collectPossibleBiomes() { return Stream.of(end, highlands); }
    /**
     * Tests quart rather than chunk coordinates (a radius of about 256 blocks, not 1024), and
     * beyond it always gives highlands, where Minecraft picks among four biomes by erosion.
     */
    @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return (long) x * x + (long) z * z <= 4096L ? end : highlands; }
}
