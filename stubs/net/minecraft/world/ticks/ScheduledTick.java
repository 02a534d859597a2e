// Plain stand-in for Minecraft's net.minecraft.world.ticks.ScheduledTick: only what this project calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, TickPriority priority, long subTickOrder) {}
