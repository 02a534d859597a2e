package com.obrolio.stellarascent.client;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An identity-keyed map that counts its changes, so a cache built from it can tell by one number
 * whether the map changed since (see OrderedSourceRoutes). Putting the very same value again is
 * no change.
 */
final class IdentityRevisionMap<K, V> extends IdentityHashMap<K, V> {
    private long revision;

    /** Increases with every change of a key or value. */
    long revision() { return revision; }

    @Override
    public V put(K key, V value) {
        // super.put returns null both for a new key and for a key that held null, so presence is
        // read first to tell the two apart.
        boolean present = containsKey(key);
        V old = super.put(key, value);
        if (!present || old != value) revision++;
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Each entry goes through put, so only entries that really change bump the revision.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) put(entry.getKey(), entry.getValue());
    }

    @Override
    public V remove(Object key) {
        boolean present = containsKey(key);
        V old = super.remove(key);
        if (present) revision++;
        return old;
    }

    @Override
    public void clear() {
        // Clearing an empty map changes nothing, so the revision stays.
        if (!isEmpty()) revision++;
        super.clear();
    }
}
