// Plain stand-in for Minecraft's net.minecraft.world.ticks.TickPriority: only what this project calls.
package net.minecraft.world.ticks;

public enum TickPriority {
    EXTREMELY_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, EXTREMELY_LOW;

    /** The priority saved as a value from -3 (extremely high) to 3 (extremely low); others clamp to the ends. */
    public int getValue() { return ordinal() - 3; }
    public static TickPriority byValue(int value) { return values()[Math.clamp(value + 3, 0, 6)]; }
}
