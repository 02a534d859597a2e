// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: only what this project calls.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
