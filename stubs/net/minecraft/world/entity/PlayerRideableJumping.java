// Plain stand-in for Minecraft's net.minecraft.world.entity.PlayerRideableJumping: only what this project calls.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
}
