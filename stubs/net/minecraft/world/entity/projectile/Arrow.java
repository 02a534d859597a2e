// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: only what this project calls.
package net.minecraft.world.entity.projectile;

public class Arrow {
}
