// Plain stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: only what this project calls.
package net.minecraft.world.ticks;

public enum TickPriority { EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW }
