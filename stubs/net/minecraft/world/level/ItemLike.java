// Plain stand-in for Minecraft's net.minecraft.world.level.ItemLike: only what this project calls.
package net.minecraft.world.level;

public class ItemLike {
}
