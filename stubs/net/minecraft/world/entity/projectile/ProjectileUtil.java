// Plain stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what this project calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
