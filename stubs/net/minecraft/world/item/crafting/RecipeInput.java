// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeInput: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public interface RecipeInput {
    ItemStack getItem(int index);
    int size();
}
