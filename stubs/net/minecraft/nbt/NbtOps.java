// Plain stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what this project calls.
package net.minecraft.nbt;

public class NbtOps {
}
