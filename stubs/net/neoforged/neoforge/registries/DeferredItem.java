// Plain stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredItem: only what this project calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> implements ItemLike {
    protected DeferredItem(ResourceLocation id, Supplier<? extends T> factory) { super(Registries.ITEM, id, factory); }

    @Override
    public Item asItem() { return get(); }
}
