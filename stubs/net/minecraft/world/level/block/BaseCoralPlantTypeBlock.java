// Plain stand-in for Minecraft's net.minecraft.world.level.block.BaseCoralPlantTypeBlock: only what this project calls.
package net.minecraft.world.level.block;

public class BaseCoralPlantTypeBlock {
}
