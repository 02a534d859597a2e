// Plain stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what this project calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    public static long quantizeCoord(float coord) { return (long) (coord * 10000.0F); }

    public record Parameter(long min, long max) {
        public long distance(long target) { return target > max ? target - max : target < min ? min - target : 0L; }
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
        long fitness(TargetPoint p) {
            return sq(temperature.distance(p.temperature())) + sq(humidity.distance(p.humidity())) + sq(continentalness.distance(p.continentalness()))
                + sq(erosion.distance(p.erosion())) + sq(depth.distance(p.depth())) + sq(weirdness.distance(p.weirdness())) + sq(offset);
        }
        private static long sq(long v) { return v * v; }
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {}

    /** Biome choices by climate point; a target takes the value whose point lies nearest. */
    public static class ParameterList<T> {
        private final List<Pair<ParameterPoint, T>> values;

        public ParameterList(List<Pair<ParameterPoint, T>> values) { this.values = List.copyOf(values); }

        public List<Pair<ParameterPoint, T>> values() { return values; }
        /**
         * Scans linearly for the first lowest fitness and gives null on an empty list, where
         * Minecraft searches an R-tree and rejects an empty list.
         */
        public T findValue(TargetPoint target) {
            Pair<ParameterPoint, T> best = null; long bestFit = Long.MAX_VALUE;
            for (Pair<ParameterPoint, T> v : values) { long f = v.getFirst().fitness(target); if (f < bestFit) { bestFit = f; best = v; } }
            return best == null ? null : best.getSecond();
        }
    }

    /** Reads the six climate noises at a quart position. */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness, DensityFunction erosion, DensityFunction depth, DensityFunction weirdness, List<ParameterPoint> spawnTarget) {
        public TargetPoint sample(int x, int y, int z) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(x << 2, y << 2, z << 2);
            return new TargetPoint(quantizeCoord((float) temperature.compute(at)), quantizeCoord((float) humidity.compute(at)), quantizeCoord((float) continentalness.compute(at)),
                quantizeCoord((float) erosion.compute(at)), quantizeCoord((float) depth.compute(at)), quantizeCoord((float) weirdness.compute(at)));
        }
    }
}
