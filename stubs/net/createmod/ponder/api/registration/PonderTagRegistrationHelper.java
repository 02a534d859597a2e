// Plain stand-in for the host mod net.createmod.ponder.api.registration.PonderTagRegistrationHelper: only what this project calls.
package net.createmod.ponder.api.registration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Registers tags (groups of components shown together) and their members. */
public class PonderTagRegistrationHelper<T> {
    /** A tag: its id, title, description, icon items and whether the index lists it. */
    public static final class Tag {
        public final ResourceLocation id;
        public String title = "", description = "";
        public final List<Item> items = new ArrayList<>();
        public boolean inIndex;

        Tag(ResourceLocation id) { this.id = id; }
    }

    private final String modId;
    private final Map<ResourceLocation, Tag> tags;
    private final Map<ResourceLocation, Set<ResourceLocation>> members;
    private final Function<T, ResourceLocation> keyFunction;

    public PonderTagRegistrationHelper(String modId, Map<ResourceLocation, Tag> tags, Map<ResourceLocation, Set<ResourceLocation>> members, Function<T, ResourceLocation> keyFunction) {
        this.modId = modId; this.tags = tags; this.members = members; this.keyFunction = keyFunction;
    }

    public <S> PonderTagRegistrationHelper<S> withKeyFunction(Function<S, T> keyGen) { return new PonderTagRegistrationHelper<>(modId, tags, members, keyGen.andThen(keyFunction)); }

    public TagBuilder registerTag(String name) { return new TagBuilder(new Tag(ResourceLocation.fromNamespaceAndPath(modId, name))); }
    public TagMembers addToTag(ResourceLocation tag) { return new TagMembers(members.computeIfAbsent(tag, k -> new LinkedHashSet<>())); }

    public final class TagBuilder {
        private final Tag tag;

        TagBuilder(Tag tag) { this.tag = tag; }

        public TagBuilder title(String title) { tag.title = title; return this; }
        public TagBuilder description(String description) { tag.description = description; return this; }
        public TagBuilder item(ItemLike item) { tag.items.add(item.asItem()); return this; }
        public TagBuilder addToIndex() { tag.inIndex = true; return this; }
        public Tag register() { tags.put(tag.id, tag); return tag; }
    }

    public final class TagMembers {
        private final Set<ResourceLocation> set;

        TagMembers(Set<ResourceLocation> set) { this.set = set; }

        public TagMembers add(T component) { set.add(keyFunction.apply(component)); return this; }
    }
}
