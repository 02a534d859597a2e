// Plain stand-in for Minecraft's net.minecraft.world.entity.monster.AbstractSkeleton: only what this project calls.
package net.minecraft.world.entity.monster;

public class AbstractSkeleton {
}
