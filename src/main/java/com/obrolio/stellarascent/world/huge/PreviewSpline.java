/*
 * Replaces a vanilla spline density with one evaluated over a compiled tree. template walks the
 * spline once, gives each distinct coordinate density (by identity) an index, and compiles each
 * distinct subtree once, so shared branches stay shared. A PreviewSpline pairs that Template with
 * its own array of coordinate densities. compute puts the call's context into the Input holder,
 * and the compiled shape reads coordinates through Binding indexes. Bounds and codec come from the
 * original spline, and validateParity checks the compiled and remapped forms against the original.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;

import net.minecraft.core.Holder;
import net.minecraft.util.CubicSpline;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.ToFloatFunction;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

public final class PreviewSpline implements DensityFunction {
    private final Template template;
    private final Input input;

    private PreviewSpline(Template template, DensityFunction[] coordinates) {
        this.template = template;
        input = new Input(coordinates);
    }

    /**
     * Returns null when any node is neither a Constant nor a Multipoint, so callers must keep the
     * original spline in that case. The three maps live only for this call: bindings and
     * coordinates give each coordinate density an index in first-seen order, and shapes memoizes
     * compiled subtrees.
     */
    static Template template(DensityFunctions.Spline original) {
        IdentityHashMap<DensityFunction, Integer> bindings = new IdentityHashMap<>();
        ArrayList<DensityFunction> coordinates = new ArrayList<>();
        IdentityHashMap<CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>, CubicSpline<Input, Binding>> shapes =
            new IdentityHashMap<>();
        var shape = compile(original.spline(), bindings, coordinates, shapes);
        return shape == null ? null : new Template(original, coordinates.toArray(DensityFunction[]::new), shape);
    }

    // Rebuilds the spline over indexed bindings, sharing repeated subtrees and coordinate functions.
    private static CubicSpline<Input, Binding> compile(
        CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> original,
        IdentityHashMap<DensityFunction, Integer> bindings,
        ArrayList<DensityFunction> coordinates,
        IdentityHashMap<CubicSpline<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>, CubicSpline<Input, Binding>> shapes
    ) {
        // Identity lookup: a subtree reused in several places, like nested in validateParity,
        // compiles once, and the same compiled object is shared wherever it recurs.
        var known = shapes.get(original);
        if (known != null) {
            return known;
        }

        CubicSpline<Input, Binding> result;
        if (original instanceof CubicSpline.Constant<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> constant) {
            result = new CubicSpline.Constant<>(constant.value());
        } else if (original instanceof CubicSpline.Multipoint<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate> multiple) {
            var coordinate = multiple.coordinate();
            var function = coordinate.function().value();
            // Densities are matched by identity, so two equal but distinct instances get separate
            // indexes; the index is the position in coordinates, which becomes
            // Template.coordinates.
            var index = bindings.get(function);
            if (index == null) {
                index = coordinates.size();
                bindings.put(function, index);
                coordinates.add(function);
            }

            var values = new ArrayList<CubicSpline<Input, Binding>>(multiple.values().size());
            for (var value : multiple.values()) {
                var shape = compile(value, bindings, coordinates, shapes);
                if (shape == null) {
                    // One unsupported node anywhere aborts the whole compile, and nothing is
                    // stored in shapes for this node.
                    return null;
                }
                values.add(shape);
            }
            // Knot locations, derivatives and the node's bounds are passed on unchanged; only the
            // coordinate is swapped for a Binding that carries the coordinate's own min and max.
            result = new CubicSpline.Multipoint<>(
                new Binding(index, coordinate.minValue(), coordinate.maxValue()),
                multiple.locations(),
                List.copyOf(values),
                multiple.derivatives(),
                multiple.minValue(),
                multiple.maxValue()
            );
        } else {
            return null;
        }
        shapes.put(original, result);
        return result;
    }

    @Override
    public double compute(FunctionContext context) {
        // The context sits in the shared Input only for this call so Binding.apply can reach it;
        // finally clears it even when a coordinate throws, so no stale context outlives the call.
        input.context = context;
        try {
            return template.shape.apply(input);
        } finally {
            input.context = null;
        }
    }

    @Override
    public void fillArray(double[] values, ContextProvider context) {
        // Fills values by having the provider evaluate this function point by point.
        context.fillAllDirectly(values, this);
    }

    @Override
    public double minValue() {
        // Bounds come from the original spline, not the compiled one; validateParity checks that a
        // mapped copy reports the same values.
        return template.original.minValue();
    }

    @Override
    public double maxValue() {
        return template.original.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Encoding uses the original spline's codec, so this compiled form is written as the plain
        // spline.
        return template.original.codec();
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Outside preview routing the result is a plain DensityFunctions.Spline. The lambda runs
        // for each Multipoint node the original tree reaches, so a shared coordinate is mapped
        // again at every occurrence.
        if (!PreviewNoiseRouting.active()) {
            return visitor.apply(new DensityFunctions.Spline(
                template.original.spline().mapAll(coordinate -> {
                    var current = ((DensityFunctions.Spline.Coordinate) coordinate).function().value();
                    // Linear identity scan for the coordinate's index. It always ends, because
                    // compile added every Multipoint coordinate of this same tree to
                    // template.coordinates. The mapped density comes from this instance's
                    // coordinates, which may already be remapped, not from the template's.
                    int index = 0;
                    while (template.coordinates[index] != current) {
                        index++;
                    }
                    return new DensityFunctions.Spline.Coordinate(Holder.direct(input.coordinates[index].mapAll(visitor)));
                })
            ));
        }
        // In preview routing, each distinct coordinate is mapped exactly once, and the template
        // with its shared subtrees is reused.
        return template.bind(input.coordinates, visitor);
    }

    /**
     * Builds a spline whose subtrees nested and other are each reused, driven by three Probe
     * coordinates, and throws IllegalStateException at the first mismatch.
     */
    public static void validateParity() {
        var x = new DensityFunctions.Spline.Coordinate(Holder.direct(new Probe(0)));
        var y = new DensityFunctions.Spline.Coordinate(Holder.direct(new Probe(1)));
        var z = new DensityFunctions.Spline.Coordinate(Holder.direct(new Probe(2)));
        var nested = CubicSpline.<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>builder(y)
            .addPoint(-0.7F, -3.0F, 0.17F)
            .addPoint(0.1F, 0.3F, -0.5F)
            .addPoint(0.6F, 4.0F, 0.0F)
            .build();
        var other = CubicSpline.<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>builder(z)
            .addPoint(-0.2F, nested)
            .addPoint(0.3F, 1.7F, -1.2F)
            .addPoint(0.9F, nested)
            .build();
        var original = new DensityFunctions.Spline(
            CubicSpline.<DensityFunctions.Spline.Point, DensityFunctions.Spline.Coordinate>builder(x)
                .addPoint(-1.0F, other)
                .addPoint(-0.2F, nested)
                .addPoint(0.1F, -0.4F, 0.2F)
                .addPoint(0.75F, other)
                .build()
        );

        var template = template(original);
        // Three probes must give exactly three indexes; fewer would mean distinct densities were
        // merged.
        if (template == null || template.coordinates.length != 3) {
            throw new IllegalStateException("Shared spline lost distinct density bindings");
        }
        int[] remaps = new int[]{0};
        // Template.mapAll takes the bind path, so each probe should reach the visitor once even
        // though y and z sit under repeated branches.
        var mapped = template.mapAll(value -> {
            if (value instanceof Probe) {
                remaps[0]++;
            }
            return value;
        });
        if (remaps[0] != 3 || mapped.minValue() != original.minValue() || mapped.maxValue() != original.maxValue()) {
            throw new IllegalStateException("Shared spline remapped repeated tree branches or changed bounds");
        }
        var random = new Random(773L);
        for (int i = 0; i < 100_000; i++) {
            var context = new SinglePointContext(
                random.nextInt(-100_000, 100_000),
                random.nextInt(-1_000, 1_000),
                random.nextInt(-100_000, 100_000)
            );
            // Raw bit comparison demands identical results, rounding included, between the
            // compiled tree and the original at 100,000 random points. Because Random is seeded
            // with 773, the points are the same on every run.
            if (Double.doubleToRawLongBits(original.compute(context))
                != Double.doubleToRawLongBits(mapped.compute(context))) {
                throw new IllegalStateException("Shared spline changed native float interpolation at " + context);
            }
        }
        remaps[0] = 0;
        // Remapping an already compiled PreviewSpline inside PreviewNoiseRouting.sample must again
        // touch each probe once, this time through PreviewSpline.mapAll.
        var remapped = PreviewNoiseRouting.sample(() -> mapped.mapAll(value -> {
            if (value instanceof Probe) {
                remaps[0]++;
            }
            return value;
        }));
        if (remaps[0] != 3) {
            throw new IllegalStateException("Shared spline remapped duplicate coordinate bindings");
        }
        // Points fall on and beside knots. For example, 3,072 / 4,096 = 0.75 is the root's last
        // knot and -4,096 gives -1.0, its first. The y values divided by 64 land on or beside the
        // nested spline's knots: -45 gives about -0.70 and 38 gives about 0.59.
        for (int value : new int[]{-4_096, -2_867, -819, 0, 409, 3_072, 4_096}) {
            for (int yValue : new int[]{-64, -45, 0, 6, 38, 64}) {
                var context = new SinglePointContext(value, yValue, value / 2);
                if (Double.doubleToRawLongBits(mapped.compute(context))
                    != Double.doubleToRawLongBits(remapped.compute(context))) {
                    throw new IllegalStateException("Remapping shared spline changed a knot or interval");
                }
            }
        }
        StellarAscent.LOGGER.info("SHARED SPLINE FLOAT PARITY PASSED: 100000 nested/extended evaluations and knot revisits; 3 distinct density bindings");
    }

    private static final class Input {
        final DensityFunction[] coordinates;
        FunctionContext context;

        Input(DensityFunction[] coordinates) {
            this.coordinates = coordinates;
        }
    }

    /**
     * Evaluates the indexed coordinate with the current context and narrows it to float, so the
     * compiled spline interpolates on float inputs that the parity check compares bit for bit
     * against the original. minValue and maxValue give ToFloatFunction its bounds.
     */
    private record Binding(int index, float minValue, float maxValue) implements ToFloatFunction<Input> {
        @Override
        public float apply(Input input) {
            return (float) input.coordinates[index].compute(input.context);
        }
    }

    /**
     * Immutable result of compile, shared by every PreviewSpline made from it. coordinates lists
     * the original distinct densities in index order, and shape refers to them only by index.
     */
    static final class Template {
        final DensityFunctions.Spline original;
        final DensityFunction[] coordinates;
        final CubicSpline<Input, Binding> shape;

        private Template(
            DensityFunctions.Spline original,
            DensityFunction[] coordinates,
            CubicSpline<Input, Binding> shape
        ) {
            this.original = original;
            this.coordinates = coordinates;
            this.shape = shape;
        }

        DensityFunction mapAll(Visitor visitor) {
            return bind(coordinates, visitor);
        }

        /**
         * Maps each entry of previous once, in index order, so index i still names the same
         * coordinate, then offers the new PreviewSpline to the visitor as a whole.
         */
        private DensityFunction bind(DensityFunction[] previous, Visitor visitor) {
            var mapped = new DensityFunction[previous.length];
            for (int i = 0; i < mapped.length; i++) {
                mapped[i] = previous[i].mapAll(visitor);
            }
            return visitor.apply(new PreviewSpline(this, mapped));
        }
    }

    /**
     * Validation-only coordinate that scales block positions: x and z are divided by 4,096 and y
     * by 64, so block x 2,048 reads 0.5.
     */
    private record Probe(int axis) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            return switch (axis) {
                case 0 -> context.blockX() / 4_096.0;
                case 1 -> context.blockY() / 64.0;
                default -> context.blockZ() / 4_096.0;
            };
        }

        @Override
        public double minValue() {
            return -1_000.0;
        }

        @Override
        public double maxValue() {
            return 1_000.0;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            throw new UnsupportedOperationException("validation-only density");
        }
    }
}
