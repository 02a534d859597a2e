// Plain stand-in for Minecraft's net.minecraft.util.CubicSpline: only what this project calls.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

/** A piecewise cubic (Hermite) curve over a coordinate; the points' values may be splines themselves. */
public interface CubicSpline<C, I extends ToFloatFunction<C>> extends ToFloatFunction<C> {
    CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor);

    static <C, I extends ToFloatFunction<C>> Builder<C, I> builder(I coordinate) { return new Builder<>(coordinate); }

    interface CoordinateVisitor<I> { I visit(I coordinate); }

    record Constant<C, I extends ToFloatFunction<C>>(float value) implements CubicSpline<C, I> {
        @Override public float apply(C context) { return value; }
        @Override public float minValue() { return value; }
        @Override public float maxValue() { return value; }
        @Override public CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor) { return this; }
    }

    record Multipoint<C, I extends ToFloatFunction<C>>(I coordinate, float[] locations, List<CubicSpline<C, I>> values,
                                                          float[] derivatives, float minValue, float maxValue) implements CubicSpline<C, I> {
        @Override
        public float apply(C context) {
            float x = coordinate.apply(context);
            int last = locations.length - 1;
            int i = -1;
            while (i < last && locations[i + 1] <= x) i++;
            if (i < 0) return values.get(0).apply(context) + derivatives[0] * (x - locations[0]);
            if (i == last) return values.get(last).apply(context) + derivatives[last] * (x - locations[last]);
            float x0 = locations[i], x1 = locations[i + 1], t = (x - x0) / (x1 - x0);
            float y0 = values.get(i).apply(context), y1 = values.get(i + 1).apply(context);
            float p = derivatives[i] * (x1 - x0) - (y1 - y0), q = -derivatives[i + 1] * (x1 - x0) + (y1 - y0);
            return y0 + t * (y1 - y0) + t * (1.0F - t) * (p + t * (q - p));
        }

        @Override
        public CubicSpline<C, I> mapAll(CoordinateVisitor<I> visitor) {
            List<CubicSpline<C, I>> mapped = new ArrayList<>();
            for (CubicSpline<C, I> value : values) mapped.add(value.mapAll(visitor));
            return new Multipoint<>(visitor.visit(coordinate), locations, mapped, derivatives, minValue, maxValue);
        }
    }

    final class Builder<C, I extends ToFloatFunction<C>> {
        private final I coordinate;
        private final List<Float> locations = new ArrayList<>();
        private final List<CubicSpline<C, I>> values = new ArrayList<>();
        private final List<Float> derivatives = new ArrayList<>();

        private Builder(I coordinate) { this.coordinate = coordinate; }

        public Builder<C, I> addPoint(float location, float value, float derivative) { return addPoint(location, new Constant<>(value), derivative); }
        public Builder<C, I> addPoint(float location, CubicSpline<C, I> value) { return addPoint(location, value, 0.0F); }

        private Builder<C, I> addPoint(float location, CubicSpline<C, I> value, float derivative) {
            if (!locations.isEmpty() && location <= locations.get(locations.size() - 1)) throw new IllegalArgumentException("Please register points in ascending order");
            locations.add(location); values.add(value); derivatives.add(derivative);
            return this;
        }

        /** Bounds: the points' own bounds and the straight ends out to the coordinate's bounds. */
        public CubicSpline<C, I> build() {
            if (locations.isEmpty()) throw new IllegalStateException("No elements added");
            int n = locations.size();
            float[] loc = new float[n], der = new float[n];
            float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < n; i++) {
                loc[i] = locations.get(i); der[i] = derivatives.get(i);
                min = Math.min(min, values.get(i).minValue()); max = Math.max(max, values.get(i).maxValue());
            }
            // Unlike the game, which also widens the bounds by how far a segment can bulge between
            // two points when its end derivatives are non-zero, this build takes only the points'
            // bounds and the straight ends, so apply can return values beyond minValue and
            // maxValue.
            float low = coordinate.minValue(), high = coordinate.maxValue();
            if (low < loc[0]) { float a = values.get(0).minValue() + der[0] * (low - loc[0]), b = values.get(0).maxValue() + der[0] * (low - loc[0]); min = Math.min(min, Math.min(a, b)); max = Math.max(max, Math.max(a, b)); }
            if (high > loc[n - 1]) { float a = values.get(n - 1).minValue() + der[n - 1] * (high - loc[n - 1]), b = values.get(n - 1).maxValue() + der[n - 1] * (high - loc[n - 1]); min = Math.min(min, Math.min(a, b)); max = Math.max(max, Math.max(a, b)); }
            return new Multipoint<>(coordinate, loc, List.copyOf(values), der, min, max);
        }
    }
}
