// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;
    private final List<T> values;

    protected Property(String name, Class<T> clazz, List<T> values) { this.name = name; this.clazz = clazz; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public Class<T> getValueClass() { return clazz; }
    public Collection<T> getPossibleValues() { return values; }
    /**
     * Enum values are named by their lowercased constant names, where the game's enum properties
     * use each value's serialized name.
     */
    public String getName(T value) { return value instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : value.toString(); }
    public java.util.Optional<T> getValue(String name) { return values.stream().filter(v -> getName(v).equals(name)).findFirst(); }
    @Override public String toString() { return name; }
}
