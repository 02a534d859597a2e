// Plain stand-in for Minecraft's net.minecraft.nbt.NumericTag: only what this project calls.
package net.minecraft.nbt;

public class NumericTag {
}
