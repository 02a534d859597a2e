// Plain stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what this project calls.
package net.minecraft.world.level;

public class LevelReader {
}
