// Plain stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only what this project calls.
package net.minecraft.world.ticks;

public class LevelTicks {
}
