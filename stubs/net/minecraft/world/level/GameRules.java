// Plain stand-in for Minecraft's net.minecraft.world.level.GameRules: only what this project calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = new Key<>("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = new Key<>("naturalRegeneration", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOINSOMNIA = new Key<>("doInsomnia", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = new Key<>("doPatrolSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = new Key<>("doTraderSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DISABLE_RAIDS = new Key<>("disableRaids", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_SPECTATORSGENERATECHUNKS = new Key<>("spectatorsGenerateChunks", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = new Key<>("randomTickSpeed", () -> new IntegerValue(3));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.factory.get()); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    /**
     * Keys compare by identity here, so two keys with one id hold separate values; Minecraft's
     * keys compare by id.
     */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        public Key(String id, Supplier<T> factory) { this.id = id; this.factory = factory; }

        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public abstract static class Value<T extends Value<T>> {
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }
        /**
         * The server is ignored and no change callback runs, which Minecraft runs on set.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }
        /**
         * As with BooleanValue, the server is ignored and no change callback runs.
         */
        public void set(int value, MinecraftServer server) { this.value = value; }
    }
}
