// Plain stand-in for Minecraft's net.minecraft.world.level.block.DoublePlantBlock: only what this project calls.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
