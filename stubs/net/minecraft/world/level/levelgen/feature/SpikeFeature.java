// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.SpikeFeature: only what this project calls.
package net.minecraft.world.level.levelgen.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.world.level.WorldGenLevel;

public final class SpikeFeature {
    private SpikeFeature() {}

    /** The ten end pillars on a circle of radius 42 around the origin; the level seed shuffles their sizes. */
    public static List<EndSpike> getSpikesForLevel(WorldGenLevel level) {
        // Rebuilds the list on every call, where the game caches spike lists by the masked seed
        // value.
        List<Integer> sizes = IntStream.range(0, 10).boxed().collect(Collectors.toCollection(ArrayList::new));
        Collections.shuffle(sizes, new Random(new Random(level.getSeed()).nextLong() & 65535L));
        List<EndSpike> spikes = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            int x = (int) Math.floor(42.0 * Math.cos(2.0 * (-Math.PI + Math.PI / 10.0 * i)));
            int z = (int) Math.floor(42.0 * Math.sin(2.0 * (-Math.PI + Math.PI / 10.0 * i)));
            int size = sizes.get(i);
            spikes.add(new EndSpike(x, z, 2 + size / 3, 76 + size * 3, size == 1 || size == 2));
        }
        return spikes;
    }

    public static class EndSpike {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int height;
        private final boolean guarded;

        public EndSpike(int centerX, int centerZ, int radius, int height, boolean guarded) { this.centerX = centerX; this.centerZ = centerZ; this.radius = radius; this.height = height; this.guarded = guarded; }

        public int getCenterX() { return centerX; }
        public int getCenterZ() { return centerZ; }
        public int getHeight() { return height; }
    }
}
