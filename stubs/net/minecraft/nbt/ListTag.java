// Plain stand-in for Minecraft's net.minecraft.nbt.ListTag: only what this project calls.
package net.minecraft.nbt;

public class ListTag {
}
