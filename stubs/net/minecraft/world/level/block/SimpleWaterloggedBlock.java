// Plain stand-in for Minecraft's net.minecraft.world.level.block.SimpleWaterloggedBlock: only what this project calls.
package net.minecraft.world.level.block;

/**
 * Empty, unlike Minecraft's.
 */
public interface SimpleWaterloggedBlock {
}
