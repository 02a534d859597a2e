// Plain stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what this project calls.
package net.minecraft.world.level;

public class LevelAccessor {
}
