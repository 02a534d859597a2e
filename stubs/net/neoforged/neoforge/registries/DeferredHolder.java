// Plain stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * One entry of a DeferredRegister: its id, the factory that makes the value and, once made, the
 * value. The value is made at registration, or earlier by the first get().
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;
    private boolean bound;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id, Supplier<? extends T> factory) { this.registryKey = registryKey; this.id = id; this.factory = factory; }

    public ResourceLocation getId() { return id; }

    @Override
    public T get() {
        // Makes the value on first use; NeoForge throws when a holder is read before registration.
        if (value == null) value = java.util.Objects.requireNonNull(factory.get(), () -> "Factory of " + id + " returned null");
        return value;
    }

    /** True once the value was registered into its registry. */
    public boolean isBound() { return bound; }

    ResourceKey<? extends Registry<R>> registryKey() { return registryKey; }

    /** Makes the value if not yet made and marks it registered; returns it. */
    T bind() { bound = true; return get(); }
}
