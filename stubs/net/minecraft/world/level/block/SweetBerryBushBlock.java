// Plain stand-in for Minecraft's net.minecraft.world.level.block.SweetBerryBushBlock: only what this project calls.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock {
}
