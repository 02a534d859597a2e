// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.HashMapPalette: only what this project calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.IdMap;

/** Up to 2^bits distinct values, indexed in order of first use; a value past that goes to the resize callback. */
public class HashMapPalette<T> {
    private final IdMap<T> registry;
    private final int bits;
    private final PaletteResize<T> resizeHandler;
    private final List<T> values = new ArrayList<>();
    private final Map<T, Integer> indices = new HashMap<>();

    public HashMapPalette(IdMap<T> registry, int bits, PaletteResize<T> resizeHandler) { this.registry = registry; this.bits = bits; this.resizeHandler = resizeHandler; }

    public int idFor(T value) {
        Integer index = indices.get(value);
        if (index != null) return index;
        if (values.size() >= 1 << bits) return resizeHandler.onResize(bits + 1, value);
        indices.put(value, values.size());
        values.add(value);
        return values.size() - 1;
    }

    public List<T> getEntries() { return List.copyOf(values); }
}
