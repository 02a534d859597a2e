// Plain stand-in for Minecraft's net.minecraft.core.Registry: only what this project calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Values kept by id, numbered in the order they were registered. */
public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    T get(ResourceLocation id);
    T get(ResourceKey<T> key);
    Optional<T> getOptional(ResourceLocation id);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return getHolder(ResourceKey.create(key(), id)); }
    Holder<T> wrapAsHolder(T value);
    Stream<Holder.Reference<T>> holders();
    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);
    HolderLookup.RegistryLookup<T> asLookup();
    IdMap<Holder<T>> asHolderIdMap();

    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    /** Holders written as their ids. */
    default Codec<Holder<T>> holderByNameCodec() {
        // An unknown id or an unregistered holder throws here; Minecraft's codec returns an error
        // result instead.
        return ResourceLocation.CODEC.xmap(id -> getHolderOrThrow(ResourceKey.create(key(), id)),
                holder -> holder.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered holder in " + key())).location());
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((WritableRegistry<V>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
