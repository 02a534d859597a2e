// Plain stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: only what this project calls.
package net.minecraft.nbt;

public class IntArrayTag {
}
