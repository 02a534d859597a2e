// Plain stand-in for Minecraft's net.minecraft.stats.Stat: only what this project calls.
package net.minecraft.stats;

/** One counted statistic: a type and the value it counts (for custom stats, an id). */
public record Stat<T>(StatType<T> getType, T getValue) {
}
