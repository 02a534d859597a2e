// Plain stand-in for Minecraft's net.minecraft.util.InclusiveRange: only what this project calls.
package net.minecraft.util;

public record InclusiveRange<T extends Comparable<T>>(T minInclusive, T maxInclusive) {
    public boolean isValueInRange(T value) { return value.compareTo(minInclusive) >= 0 && value.compareTo(maxInclusive) <= 0; }
}
