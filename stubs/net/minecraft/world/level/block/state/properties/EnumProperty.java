// Plain stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: only what this project calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    protected EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz, values); }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); }
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }
}
