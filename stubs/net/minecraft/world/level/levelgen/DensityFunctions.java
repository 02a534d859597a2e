// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunctions: only what this project calls.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.ToFloatFunction;

public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction constant(double value) { return new Constant(value); }
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) { return new YClampedGradient(fromY, toY, fromValue, toValue); }
    /**
     * Always builds an Ap2, whereas Minecraft's add folds a constant argument into a MulOrAdd
     * instead.
     */
    public static DensityFunction add(DensityFunction a, DensityFunction b) { return new Ap2(a, b); }
    /** The stand-in's plain noise in place of the game's seeded noises: offset plus amplitude times crossed sine waves of the given scale over x and z. */
    public static DensityFunction plainNoise(double scale, double offset, double amplitude) { return new PlainNoise(scale, offset, amplitude, 0L); }
    public static DensityFunction flatCache(DensityFunction f) { return new Marker(Marker.Type.FlatCache, f); }
    public static DensityFunction cache2d(DensityFunction f) { return new Marker(Marker.Type.Cache2D, f); }
    public static DensityFunction cacheAllInCell(DensityFunction f) { return new Marker(Marker.Type.CacheAllInCell, f); }

    /**
     * A unit codec encodes no fields and decodes to this very instance, unlike Minecraft's codecs,
     * which write each function's parameters.
     */
    private static <T extends DensityFunction> KeyDispatchDataCodec<T> codecOf(T function) { return KeyDispatchDataCodec.of(MapCodec.unit(function)); }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) { return value; }
        public double minValue() { return value; }
        public double maxValue() { return value; }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) { double t = Math.max(0.0, Math.min(1.0, (c.blockY() - fromY) / (double) (toY - fromY))); return fromValue + t * (toValue - fromValue); }
        public double minValue() { return Math.min(fromValue, toValue); }
        public double maxValue() { return Math.max(fromValue, toValue); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    /** Its wave phases come from the seed, which RandomState sets to the level's: each level has its own layout. */
    public record PlainNoise(double scale, double offset, double amplitude, long seed) implements DensityFunction.SimpleFunction {
        public double compute(FunctionContext c) {
            long phases = (seed ^ (long) scale) * 0x9E3779B97F4A7C15L;
            return offset + amplitude * Math.sin(c.blockX() / scale + (phases >>> 48) * 1e-3) * Math.cos(c.blockZ() / scale + (phases >>> 32 & 0xFFFF) * 1e-3);
        }
        public double minValue() { return offset - Math.abs(amplitude); }
        public double maxValue() { return offset + Math.abs(amplitude); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    /** The game's two-argument function (Ap2) of two non-constant arguments; the stand-in's only kind is addition. */
    record Ap2(DensityFunction a, DensityFunction b) implements DensityFunction {
        public double compute(FunctionContext c) { return a.compute(c) + b.compute(c); }
        public void fillArray(double[] values, ContextProvider context) { a.fillArray(values, context); double[] other = new double[values.length]; b.fillArray(other, context); for (int i = 0; i < values.length; i++) values[i] += other[i]; }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Ap2(a.mapAll(visitor), b.mapAll(visitor))); }
        public double minValue() { return a.minValue() + b.minValue(); }
        public double maxValue() { return a.maxValue() + b.maxValue(); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    public interface MarkerOrMarked extends DensityFunction {
        Marker.Type type();
        DensityFunction wrapped();
        @Override default double compute(FunctionContext c) { return wrapped().compute(c); }
        @Override default void fillArray(double[] values, ContextProvider context) { wrapped().fillArray(values, context); }
        @Override default double minValue() { return wrapped().minValue(); }
        @Override default double maxValue() { return wrapped().maxValue(); }
    }

    /** A cache mark around a function; the stand-in computes straight through it. */
    protected record Marker(Type type, DensityFunction wrapped) implements MarkerOrMarked {
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Marker(type, wrapped.mapAll(visitor))); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }

        public enum Type { Interpolated, FlatCache, Cache2D, CacheOnce, CacheAllInCell }
    }

    public interface BeardifierOrMarker extends DensityFunction.SimpleFunction {}

    /** Structures' terrain adaptation; none in the stand-in, so it adds nothing. */
    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE;

        public double compute(FunctionContext c) { return 0.0; }
        public double minValue() { return 0.0; }
        public double maxValue() { return 0.0; }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        public double compute(FunctionContext c) { return function.value().compute(c); }
        public void fillArray(double[] values, ContextProvider context) { function.value().fillArray(values, context); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new HolderHolder(Holder.direct(function.value().mapAll(visitor)))); }
        public double minValue() { return function.value().minValue(); }
        public double maxValue() { return function.value().maxValue(); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }
    }

    public record Spline(CubicSpline<Spline.Point, Spline.Coordinate> spline) implements DensityFunction {
        public double compute(FunctionContext c) { return spline.apply(new Point(c)); }
        public void fillArray(double[] values, ContextProvider context) { context.fillAllDirectly(values, this); }
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Spline(spline.mapAll(coordinate -> coordinate.mapAll(visitor)))); }
        public double minValue() { return spline.minValue(); }
        public double maxValue() { return spline.maxValue(); }
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return codecOf(this); }

        public record Point(FunctionContext context) {}

        public record Coordinate(Holder<DensityFunction> function) implements ToFloatFunction<Point> {
            @Override public float apply(Point point) { return (float) function.value().compute(point.context()); }
            @Override public float minValue() { return (float) function.value().minValue(); }
            @Override public float maxValue() { return (float) function.value().maxValue(); }
            public Coordinate mapAll(Visitor visitor) { return new Coordinate(Holder.direct(function.value().mapAll(visitor))); }
        }
    }
}
