// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: only what this project calls.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
