// Plain stand-in for Minecraft's net.minecraft.core.MappedRegistry: only what this project calls.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry kept in memory: id to holder, value to holder, and the order of registration. */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Registering late never fails here, since nothing freezes this registry; Minecraft throws
     * once a registry is frozen.
     */
    @Override
    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (byLocation.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byLocation.put(id.location(), holder);
        byValue.put(value, holder);
        byId.add(holder);
        return holder;
    }

    /** Adds the holders to the named tag. */
    public void bindTag(TagKey<T> tag, List<Holder.Reference<T>> members) {
        HolderSet.Named<T> set = tags.computeIfAbsent(tag, HolderSet.Named::new);
        for (Holder.Reference<T> member : members) { set.contents().add(member); member.bindTag(tag); }
    }

    /** Unbinds every tag, before the tags of newly loaded data are bound. */
    public void resetTags() { tags.clear(); byId.forEach(h -> h.bindTags(Set.of())); }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public ResourceLocation getKey(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? null : h.key().location(); }
    @Override public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    @Override public T get(ResourceLocation id) { Holder.Reference<T> h = byLocation.get(id); return h == null ? null : h.value(); }
    @Override public T get(ResourceKey<T> id) { return id == null ? null : get(id.location()); }
    @Override public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)).map(Holder.Reference::value); }
    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    /**
     * Returns a snapshot, so later registrations don't appear in it, unlike Minecraft's live
     * unmodifiable view.
     */
    @Override public Set<ResourceLocation> keySet() { return Set.copyOf(byLocation.keySet()); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return Optional.ofNullable(byLocation.get(id.location())); }
    @Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> h = byValue.get(value); return h != null ? h : Holder.direct(value); }
    @Override public Stream<Holder.Reference<T>> holders() { return byId.stream(); }
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }
    @Override public int getId(T value) { Holder.Reference<T> h = byValue.get(value); return h == null ? -1 : byId.indexOf(h); }
    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Override public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }

    /**
     * Builds a changeable snapshot; Minecraft returns an unmodifiable live view over its entries.
     */
    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(h -> (Map.Entry<ResourceKey<T>, T>) new AbstractMap.SimpleImmutableEntry<>(h.key(), h.value()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
            @Override public Stream<HolderSet.Named<T>> listTags() { return tags.values().stream(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> id) { return getHolder(id); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return getTag(tag); }
        };
    }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            // A direct holder of a registered value gives -1 here, because the lookup matches
            // holder objects; Minecraft looks up the id of the holder's value.
            @Override public int getId(Holder<T> holder) { return byId.indexOf(holder); }
            @Override public Holder<T> byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
            @Override public int size() { return byId.size(); }
            @Override public Iterator<Holder<T>> iterator() { return byId.stream().map(h -> (Holder<T>) h).iterator(); }
        };
    }
}
