// Plain stand-in for Minecraft's net.minecraft.world.level.block.Block: only what this project calls.
package net.minecraft.world.level.block;

public class Block {
    public static class BlockStatePairKey {}
}
