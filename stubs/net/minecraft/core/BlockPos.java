// Plain stand-in for Minecraft's net.minecraft.core.BlockPos: only what this project calls.
package net.minecraft.core;

public interface BlockPos {
    public static class MutableBlockPos {}
    public static class ZERO {}
}
