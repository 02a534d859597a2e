// Plain stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: only what this project calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
