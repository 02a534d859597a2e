// Plain stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: only what this project calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = items; }
    /**
     * Unlike Minecraft, trailing empty stacks are kept rather than dropped.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items.stream().map(ItemStack::copy).toList()); }
    public java.util.stream.Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
}
