// Plain stand-in for Minecraft's net.minecraft.core.IdMapper: only what this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    /**
     * Adding a value a second time keeps its first id here; Minecraft's add gives it a fresh id.
     */
    public void add(T value) { ids.putIfAbsent(value, values.size()); if (ids.get(value) == values.size()) values.add(value); }
    @Override public int getId(T value) { Integer id = ids.get(value); return id == null ? -1 : id; }
    @Override public T byId(int id) { return id >= 0 && id < values.size() ? values.get(id) : null; }
    @Override public int size() { return values.size(); }
    @Override public Iterator<T> iterator() { return values.iterator(); }
}
