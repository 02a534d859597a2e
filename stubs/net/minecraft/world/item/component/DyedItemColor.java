// Plain stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: only what this project calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
