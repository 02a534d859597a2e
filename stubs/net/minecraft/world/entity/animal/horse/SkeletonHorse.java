// Plain stand-in for Minecraft's net.minecraft.world.entity.animal.horse.SkeletonHorse: only what this project calls.
package net.minecraft.world.entity.animal.horse;

public class SkeletonHorse {
}
