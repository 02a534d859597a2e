// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only what this project calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
