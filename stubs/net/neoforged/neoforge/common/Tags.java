// Plain stand-in for NeoForge's net.neoforged.neoforge.common.Tags: only what this project calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** The shared tags of the "c" namespace. */
public class Tags {
    public static class Items {
        public static final TagKey<Item> CROPS = tag("crops");
        public static final TagKey<Item> MUSHROOMS = tag("mushrooms");
        public static final TagKey<Item> SEEDS = tag("seeds");

        private static TagKey<Item> tag(String name) { return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", name)); }
    }
}
