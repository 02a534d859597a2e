// Plain stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: only what this project calls.
package net.minecraft.world.level.block;

public class LadderBlock {
}
