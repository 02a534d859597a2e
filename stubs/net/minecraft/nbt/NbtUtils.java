// Plain stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only what this project calls.
package net.minecraft.nbt;

public class NbtUtils {
}
