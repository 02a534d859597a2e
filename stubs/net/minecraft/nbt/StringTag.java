// Plain stand-in for Minecraft's net.minecraft.nbt.StringTag: only what this project calls.
package net.minecraft.nbt;

public class StringTag {
}
