// Plain stand-in for Minecraft's net.minecraft.world.level.block.entity.BannerPattern: only what this project calls.
package net.minecraft.world.level.block.entity;

/** A banner pattern; here only named by its registry key. */
public class BannerPattern {
}
