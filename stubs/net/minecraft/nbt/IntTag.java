// Plain stand-in for Minecraft's net.minecraft.nbt.IntTag: only what this project calls.
package net.minecraft.nbt;

public class IntTag {
}
