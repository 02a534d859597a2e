// Plain stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: only what this project calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
