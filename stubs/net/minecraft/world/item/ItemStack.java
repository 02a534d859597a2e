// Plain stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what this project calls.
package net.minecraft.world.item;

public class ItemStack {
}
