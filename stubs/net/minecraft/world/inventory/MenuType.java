// Plain stand-in for Minecraft's net.minecraft.world.inventory.MenuType: only what this project calls.
package net.minecraft.world.inventory;

public class MenuType<T> {
}
