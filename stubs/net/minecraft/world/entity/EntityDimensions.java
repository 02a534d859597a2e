// Plain stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what this project calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
