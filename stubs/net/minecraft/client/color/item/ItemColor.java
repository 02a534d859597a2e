// Plain stand-in for Minecraft's net.minecraft.client.color.item.ItemColor: only what this project calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
