// Plain stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: only what this project calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Enchantment(int maxLevel, TagKey<Item> supportedItems) {
    public boolean isSupportedItem(ItemStack stack) { return stack.is(supportedItems); }
}
