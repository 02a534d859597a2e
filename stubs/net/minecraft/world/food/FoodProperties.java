// Plain stand-in for Minecraft's net.minecraft.world.food.FoodProperties: only what this project calls.
package net.minecraft.world.food;

public class FoodProperties {
    public static class Builder<T, U> {}
}
