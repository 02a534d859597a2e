// Plain stand-in for Minecraft's net.minecraft.server.level.ColumnPos: only what this project calls.
package net.minecraft.server.level;

public record ColumnPos(int x, int z) {
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
}
