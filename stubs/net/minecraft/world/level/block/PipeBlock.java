// Plain stand-in for Minecraft's net.minecraft.world.level.block.PipeBlock: only what this project calls.
package net.minecraft.world.level.block;

public class PipeBlock {
    public static class EAST {}
    public static class WEST {}
}
