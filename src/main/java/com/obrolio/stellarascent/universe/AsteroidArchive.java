/*
 * Persists, per server level, a map from asteroid seed to its archived state: a dense serial, an
 * optional active body UUID, a sleeping flag, shape, radius and ore list. entry() creates records
 * on demand, handing out serials from a counter and marking the data dirty, while find() only
 * looks up. Loading rebuilds the map and raises the counter past every stored serial, so after a
 * reload new entries never reuse a serial already in the list.
 */
package com.obrolio.stellarascent.universe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public final class AsteroidArchive extends SavedData {
    /**
     * New archives start empty; saved ones are rebuilt through the tag constructor.
     */
    static final Factory<AsteroidArchive> FACTORY = new Factory<>(
            AsteroidArchive::new, (tag, registries) -> new AsteroidArchive(tag));
    public static final class Entry {
        public final long seed;

        /** Dense identity used for the parking coordinates. */
        public final int serial;

        /** The active body, or null. */
        public UUID body;
        public boolean sleeping;
        public int shape = 1, radius;
        public List<String> ores;
        Entry(long seed, int serial) { this.seed = seed; this.serial = serial; }

        public ChunkPos parking() {
            // The low 16 serial bits pick the X chunk and the high bits the Z chunk, two chunks
            // apart; serial 65537 parks at chunk (-1599998, 1400002).
            return new ChunkPos(-1600000 + (serial & 0xFFFF) * 2, 1400000 + (serial >>> 16) * 2);
        }
    }

    private final Map<Long, Entry> entries = new HashMap<>();
    /**
     * Serials start at 1, and the loader rejects any stored serial below that.
     */
    private int next = 1;

    public AsteroidArchive() {}
    AsteroidArchive(CompoundTag tag) {
        // An absent Next reads as 0, and max keeps the counter at least 1.
        next = Math.max(1, tag.getInt("Next"));
        for (var raw : tag.getList("Rocks", Tag.TAG_COMPOUND)) {
            var t = (CompoundTag) raw;
            int serial = t.getInt("Serial");
            if (serial < 1) throw new IllegalArgumentException("Asteroid archive identity");
            var e = new Entry(t.getLong("Seed"), serial);
            if (t.hasUUID("Body")) e.body = t.getUUID("Body");
            e.ores = AsteroidOrePalette.read(t); e.radius = t.getInt("Radius");
            e.shape = t.getInt("Shape");
            e.sleeping = t.getBoolean("Sleeping");
            // The map is keyed by seed, so a repeated seed in the list keeps its last entry while
            // the counter still moves past its serial.
            entries.put(e.seed, e); next = Math.max(next, serial + 1);
        }
    }

    public Entry find(long seed) { return entries.get(seed); }
    public Entry entry(long seed) {
        // The lambda runs only for unseen seeds, so repeat calls return the same entry without
        // advancing the counter or marking the data dirty.
        return entries.computeIfAbsent(seed, s -> { setDirty(); return new Entry(s, next++); });
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Next", next);
        var rocks = new ListTag();
        for (var e : entries.values()) {
            var t = new CompoundTag(); t.putLong("Seed", e.seed); t.putInt("Serial", e.serial);
            if (e.body != null) t.putUUID("Body", e.body);
            t.putInt("Radius", e.radius); t.putInt("Shape", e.shape);
            if (e.ores != null) AsteroidOrePalette.write(t, e.ores);
            t.putBoolean("Sleeping", e.sleeping); rocks.add(t);
        }
        tag.put("Rocks", rocks); return tag;
    }

    public static AsteroidArchive get(ServerLevel level) {
        // computeIfAbsent loads the archive under this key through FACTORY, or creates an empty
        // one.
        return level.getDataStorage().computeIfAbsent(FACTORY, "stellarascent_asteroids_v1");
    }
}
