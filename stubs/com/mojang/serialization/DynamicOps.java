// Plain stand-in for Mojang's com.mojang.serialization.DynamicOps: only what this project calls.
package com.mojang.serialization;

import java.util.stream.Stream;

/** How values are written to and read from one serialized form (NBT, JSON, ...). */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number value);
    T createString(String value);
    T createList(Stream<T> values);
    T emptyMap();
    /** A copy of map with key set to value. */
    DataResult<T> set(T map, String key, T value);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<T> get(T map, String key);

    default T createInt(int value) { return createNumeric(value); }
}
