// Plain stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what this project calls.
package net.minecraft.nbt;

public class NbtIo {
}
