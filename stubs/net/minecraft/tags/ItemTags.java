// Plain stand-in for Minecraft's net.minecraft.tags.ItemTags: only what this project calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Tag keys; what they hold comes from data packs. */
public final class ItemTags {
    private ItemTags() {}

    public static final TagKey<Item> FLOWERS = create("flowers");
    public static final TagKey<Item> SAPLINGS = create("saplings");

    private static TagKey<Item> create(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name)); }
}
