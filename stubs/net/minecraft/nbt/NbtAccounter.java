// Plain stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only what this project calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
