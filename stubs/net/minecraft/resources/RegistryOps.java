// Plain stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what this project calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;

/** Another ops that also knows the registries, so holders can be written by name. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Stored but never read in this stub; Minecraft's RegistryOps uses this lookup to hand
     * registry getters and owners to registry-aware codecs.
     */
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) { this.delegate = delegate; this.lookup = lookup; }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) { return new RegistryOps<>(delegate, lookup); }

    @Override public T empty() { return delegate.empty(); }
    @Override public T createNumeric(Number value) { return delegate.createNumeric(value); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createList(Stream<T> values) { return delegate.createList(values); }
    @Override public T emptyMap() { return delegate.emptyMap(); }
    @Override public DataResult<T> set(T map, String key, T value) { return delegate.set(map, key, value); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public DataResult<T> get(T map, String key) { return delegate.get(map, key); }
}
