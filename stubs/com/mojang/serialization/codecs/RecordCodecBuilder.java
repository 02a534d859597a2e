// Plain stand-in for Mojang's com.mojang.serialization.codecs.RecordCodecBuilder: only what this project calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/** One field of a record O: its codec and how to read it from an O. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) { this.codec = codec; this.getter = getter; }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

    public static final class Instance<O> {
        /**
         * This stub can group only one field, whereas DataFixerUpper's Instance offers group
         * overloads for up to sixteen fields.
         */
        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) { return new P1<>(f1); }
        public <F1> Function<F1, O> stable(Function<F1, O> constructor) { return constructor; }
    }

    public record P1<O, F1>(RecordCodecBuilder<O, F1> f1) {
        public MapCodec<O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return new MapCodec<>() {
                @Override public <T> DataResult<O> decode(DynamicOps<T> ops, T map) { return f1.codec.decode(ops, map).map(constructor); }
                @Override public <T> DataResult<T> encode(O input, DynamicOps<T> ops, T map) { return f1.codec.encode(f1.getter.apply(input), ops, map); }
            };
        }
    }
}
