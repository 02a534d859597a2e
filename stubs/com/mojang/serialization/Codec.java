// Plain stand-in for Mojang's com.mojang.serialization.Codec: only what this project calls.
package com.mojang.serialization;

import java.util.function.Function;

/** Turns values of A into a serialized form and back, through any DynamicOps. */
public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Integer> INT = of(new Writer<>() { public <T> T write(DynamicOps<T> ops, Integer v) { return ops.createInt(v); } }, new Reader<>() { public <T> DataResult<Integer> read(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); } });
    Codec<String> STRING = of(new Writer<>() { public <T> T write(DynamicOps<T> ops, String v) { return ops.createString(v); } }, new Reader<>() { public <T> DataResult<String> read(DynamicOps<T> ops, T in) { return ops.getStringValue(in); } });

    interface Writer<A> { <T> T write(DynamicOps<T> ops, A value); }
    interface Reader<A> { <T> DataResult<A> read(DynamicOps<T> ops, T input); }

    static <A> Codec<A> of(Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return DataResult.success(writer.write(ops, input)); }
            @Override public <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return reader.read(ops, input); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) { return self.encodeStart(ops, from.apply(input)); }
            @Override public <T> DataResult<S> parse(DynamicOps<T> ops, T input) { return self.parse(ops, input).map(to); }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return ops.get(map, name).flatMap(value -> self.parse(ops, value)); }
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) { return self.encodeStart(ops, input).flatMap(value -> ops.set(map, name, value)); }
        };
    }
}
