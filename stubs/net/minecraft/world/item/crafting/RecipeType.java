// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what this project calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");

    static <T extends Recipe<?>> RecipeType<T> simple(String name) { return new RecipeType<T>() { @Override public String toString() { return name; } }; }
}
