// Plain stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what this project calls.
package net.minecraft.nbt;

public class CompoundTag {
}
