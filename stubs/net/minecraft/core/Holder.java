// Plain stand-in for Minecraft's net.minecraft.core.Holder: only what this project calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A value, possibly named by a registry key and carrying tags. */
public interface Holder<T> {
    T value();
    Optional<ResourceKey<T>> unwrapKey();
    Stream<TagKey<T>> tags();

    default boolean is(TagKey<T> tag) { return tags().anyMatch(tag::equals); }
    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        @Override public Stream<TagKey<T>> tags() { return Stream.empty(); }
    }

    /** A registered value: its key, its value once bound, and the tags bound to it. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry"); return value; }
        public boolean isBound() { return value != null; }
        public void bindTag(TagKey<T> tag) { tags.add(tag); }
        public void bindTags(java.util.Collection<TagKey<T>> tags) { this.tags.clear(); this.tags.addAll(tags); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
