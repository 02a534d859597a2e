// Plain stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: only what this project calls.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components a block entity carries, by type. */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) { this.values = Map.copyOf(values); }

    /** This map with the patch's values set and its empty entries removed. */
    public DataComponentMap apply(DataComponentPatch patch) {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>(values);
        patch.changes().forEach((type, value) -> { if (value.isPresent()) out.put(type, value.get()); else out.remove(type); });
        return new DataComponentMap(out);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }
}
