// Plain stand-in for Minecraft's net.minecraft.world.phys.AABB: only what this project calls.
package net.minecraft.world.phys;

public interface AABB {
}
