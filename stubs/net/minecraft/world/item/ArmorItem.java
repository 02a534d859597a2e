// Plain stand-in for Minecraft's net.minecraft.world.item.ArmorItem: only what this project calls.
package net.minecraft.world.item;

public class ArmorItem {
    public static class Type<T> {}
}
