// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.SmallFireball: only what this project calls.
package net.minecraft.world.entity.projectile;

public class SmallFireball {
}
