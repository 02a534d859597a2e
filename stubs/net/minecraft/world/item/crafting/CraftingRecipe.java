// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: only what this project calls.
package net.minecraft.world.item.crafting;

public class CraftingRecipe {
}
