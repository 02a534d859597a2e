// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<?> getType() { return RecipeType.CRAFTING; }
}
