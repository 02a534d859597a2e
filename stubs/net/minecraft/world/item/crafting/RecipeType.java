// Plain stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: only what this project calls.
package net.minecraft.world.item.crafting;

public class RecipeType<T> {
    public static class CRAFTING {}
}
