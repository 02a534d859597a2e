// Plain stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: only what this project calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistics, kept in memory. */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    /**
     * Sums can wrap past Integer.MAX_VALUE; Minecraft's caps them there.
     */
    public void increment(Stat<?> stat, int amount) { values.merge(stat, amount, Integer::sum); }
    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public <T> int getValue(StatType<T> type, T value) { return getValue(type.get(value)); }
}
