// Plain stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: only what this project calls.
package net.minecraft.world.ticks;

public class TickPriority {
}
