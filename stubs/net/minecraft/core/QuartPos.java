// Plain stand-in for Minecraft's net.minecraft.core.QuartPos: only what this project calls.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
