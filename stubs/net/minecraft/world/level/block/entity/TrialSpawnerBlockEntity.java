// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.TrialSpawnerBlockEntity: only what this project calls.
package net.minecraft.world.level.block.entity;

public class TrialSpawnerBlockEntity {
}
