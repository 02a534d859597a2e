// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) { this.width = width; this.height = height; this.ingredients = ingredients; this.result = result; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean matches(CraftingInput input, Level level) {
        // Slides the pattern across the untrimmed grid at every offset; Minecraft compares a
        // trimmed grid of the same size only.
        for (int dx = 0; dx + width <= input.width(); dx++) for (int dy = 0; dy + height <= input.height(); dy++)
            for (boolean mirror : new boolean[] {false, true}) if (matches(input, dx, dy, mirror)) return true;
        return false;
    }
    private boolean matches(CraftingInput input, int dx, int dy, boolean mirror) {
        for (int x = 0; x < input.width(); x++) for (int y = 0; y < input.height(); y++) {
            int u = x - dx, v = y - dy;
            Ingredient want = u >= 0 && v >= 0 && u < width && v < height ? ingredients.get((mirror ? width - u - 1 : u) + v * width) : Ingredient.EMPTY;
            if (!want.test(input.getItem(x, y))) return false;
        }
        return true;
    }
}
