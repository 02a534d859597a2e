// Plain stand-in for Minecraft's net.minecraft.world.item.Item: only what this project calls.
package net.minecraft.world.item;

public class Item {
    public static class Properties {}
    public static class TooltipContext {}
}
