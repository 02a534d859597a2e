// Plain stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData: only what this project calls.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
