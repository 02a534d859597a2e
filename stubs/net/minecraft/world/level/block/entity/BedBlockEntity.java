// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BedBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class BedBlockEntity {
}
