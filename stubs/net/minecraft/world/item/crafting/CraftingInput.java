// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingInput: only what this project calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class CraftingInput implements RecipeInput {
    private final int width, height;
    private final List<ItemStack> items;

    protected CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    /**
     * Keeps the grid untrimmed; Minecraft trims it to the box around its non-empty stacks.
     */
    public static CraftingInput of(int width, int height, List<ItemStack> items) { return new CraftingInput(width, height, List.copyOf(items)); }
    public int width() { return width; }
    public int height() { return height; }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    @Override public ItemStack getItem(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
}
