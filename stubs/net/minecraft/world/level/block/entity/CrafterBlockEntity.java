// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class CrafterBlockEntity {
}
