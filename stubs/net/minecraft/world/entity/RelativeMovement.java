// Plain stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement: only what this project calls.
package net.minecraft.world.entity;

public class RelativeMovement {
}
