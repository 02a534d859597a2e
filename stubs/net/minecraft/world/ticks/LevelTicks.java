// Plain stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: only what this project calls.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

public class LevelTicks<T> {
    private final Long2ObjectMap<LevelChunkTicks<T>> allContainers = new Long2ObjectOpenHashMap<>();
}
