// Plain stand-in for Minecraft's net.minecraft.nbt.Tag: only what this project calls.
package net.minecraft.nbt;

public class Tag {
    public static class TAG_ANY_NUMERIC {}
    public static class TAG_COMPOUND {}
}
