// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.PhantomSpawner: only what this project calls.
package net.minecraft.world.level.levelgen;

public class PhantomSpawner {
}
