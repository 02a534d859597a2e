package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/** Wraps router density functions so that their mapAll results are shared within a scope. */
public final class PreviewNoiseRouting {
    /**
     * Weak keys let a router be collected together with its RandomState; each access synchronizes
     * on the map.
     */
    private static final Map<RandomState, NoiseRouter> ROUTERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Scope {
        /** mapAll results by owner and node index. */
        final PreviewDensityMap<DensityFunction> mapping = new PreviewDensityMap<>();
        /** Whether this scope belongs to the column at x/z. */
        boolean column;
        int x, z;
    }

    private static final class Scopes {
        final ArrayList<Scope> stack = new ArrayList<>();
        int depth;

        /**
         * Scope objects stay in the list after pop and are reused by the next push, so nesting
         * allocates only at new depths.
         */
        Scope current() { return depth == 0 ? null : stack.get(depth - 1); }
        Scope push(boolean column, int x, int z) {
            if (depth == stack.size()) stack.add(new Scope());
            Scope value = stack.get(depth++);
            value.column = column;
            value.x = x;
            value.z = z;
            return value;
        }
        /**
         * The mapping is cleared on pop, so memoized mapAll results never leak into a later scope
         * at the same depth.
         */
        void pop() { Scope value = stack.get(--depth); value.mapping.clear(); value.column = false; }
    }

    /** Reused scratch maps; their stored roots are cleared before the matching scope returns or throws. */
    private static final ThreadLocal<Scopes> SCOPES = ThreadLocal.withInitial(Scopes::new);

    public static boolean active() { return SCOPES.get().depth != 0; }

    /** Reports whether the active column scope starts exactly at one horizontal noise-cell origin. */
    public static boolean alignedColumn(int cellWidth, int count, int cellX, int cellZ) {
        Scope scope = SCOPES.get().current();
        return scope != null && scope.column && count == 1
                && scope.x == cellX * cellWidth && scope.z == cellZ * cellWidth;
    }

    /** Returns the active column's offset inside the given cell, x in the high and z in the low 32 bits. */
    public static long columnOffset(int cellWidth, int cellX, int cellZ) {
        Scope scope = SCOPES.get().current();
        if (scope == null || !scope.column || cellWidth < 1
                || (long) Math.floorDiv(scope.x, cellWidth) * cellWidth != cellX
                || (long) Math.floorDiv(scope.z, cellWidth) * cellWidth != cellZ) return -1L;
        // Each local offset lies in 0 to cellWidth-1 and is never negative, so -1 cannot stand for
        // a real offset.
        return (long) Math.floorMod(scope.x, cellWidth) << 32
                | Integer.toUnsignedLong(Math.floorMod(scope.z, cellWidth));
    }

    public static <T> T column(int x, int z, Supplier<T> work) {
        Scopes scopes = SCOPES.get();
        scopes.push(true, x, z);
        try { return work.get(); }
        finally { scopes.pop(); }
    }

    /** Opens a scope that inherits the column of the enclosing one. */
    public static <T> T sample(Supplier<T> work) {
        Scopes scopes = SCOPES.get();
        Scope outer = scopes.current();
        // Outside any scope this yields a non-column scope at 0,0.
        scopes.push(outer != null && outer.column, outer == null ? 0 : outer.x, outer == null ? 0 : outer.z);
        try { return work.get(); }
        finally { scopes.pop(); }
    }

    /** Opens a scope that is not tied to any column. */
    public static <T> T unaligned(Supplier<T> work) {
        Scopes scopes = SCOPES.get();
        scopes.push(false, 0, 0);
        try { return work.get(); }
        finally { scopes.pop(); }
    }

    public static NoiseRouter router(RandomState random) {
        NoiseRouter full = random.router();
        // Outside a scope the plain router is returned and nothing is wrapped or cached.
        if (!active()) return full;
        synchronized (ROUTERS) {
            return ROUTERS.computeIfAbsent(random, unused -> {
                HashMap<DensityFunction, Node> duplicates = new HashMap<>();
                Object owner = new Object();
                // Equal density functions share one Node, and the index numbers Nodes in order of
                // creation under this owner for scope lookups.
                return full.mapAll(value -> duplicates.computeIfAbsent(value, key -> new Node(key, owner, duplicates.size())));
            });
        }
    }

    private record Node(DensityFunction delegate, Object owner, int index, PreviewSpline.Template spline)
            implements DensityFunction {
        Node(DensityFunction delegate, Object owner, int index) {
            this(delegate, owner, index, delegate instanceof DensityFunctions.Spline spline
                    ? PreviewSpline.template(spline) : null);
        }

        @Override public double compute(FunctionContext context) { return delegate.compute(context); }
        @Override public void fillArray(double[] values, ContextProvider context) { delegate.fillArray(values, context); }
        @Override public double minValue() { return delegate.minValue(); }
        @Override public double maxValue() { return delegate.maxValue(); }
        @Override public KeyDispatchDataCodec<? extends DensityFunction> codec() { return delegate.codec(); }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            Scope scope = SCOPES.get().current();
            if (scope == null) return delegate.mapAll(visitor);
            PreviewDensityMap<DensityFunction> mapping = scope.mapping;
            // The owner separates routers, so index values from different RandomStates never clash
            // within one scope.
            DensityFunction result = mapping.get(owner, index);
            if (result != null) return result;

            // Splines map through their template, everything else through the delegate; the result is
            // memoized for the rest of the scope.
            result = spline == null ? delegate.mapAll(visitor) : spline.mapAll(visitor);
            mapping.put(owner, index, result);
            return result;
        }

        /**
         * Identity equality keeps distinct Nodes apart even when their delegates are equal.
         */
        @Override public boolean equals(Object value) { return this == value; }
        @Override public int hashCode() { return System.identityHashCode(this); }
    }

    private PreviewNoiseRouting() {
    }
}
