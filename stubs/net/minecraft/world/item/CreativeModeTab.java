// Plain stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: only what this project calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
