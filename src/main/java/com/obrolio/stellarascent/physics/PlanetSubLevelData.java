/*
 * Saved world data that maps planet numbers to a body UUID and, for sleeping bodies, to a chunk
 * value stored as a long. Both maps share one flat tag with keys of the form Planet followed by a
 * number and Sleeping followed by a number. Loading parses these keys and save writes the same
 * form, so the two must stay in step.
 */
package com.obrolio.stellarascent.physics;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Persists each planet body's UUID and the chunk of sleeping planet bodies. */
final class PlanetSubLevelData extends SavedData {
    /**
     * New data uses the empty constructor; loading passes the saved tag and ignores the
     * registries.
     */
    static final SavedData.Factory<PlanetSubLevelData> FACTORY = new SavedData.Factory<>(
        PlanetSubLevelData::new, (tag, registries) -> new PlanetSubLevelData(tag));

    private final Map<Integer, UUID> ids = new HashMap<>();
    private final Map<Integer, Long> sleeping = new HashMap<>();

    private PlanetSubLevelData() {}

    private PlanetSubLevelData(CompoundTag tag) {
        // A key Planet12 holding a UUID gives planet 12. Negative numbers and Planet keys without
        // a UUID are skipped, and a malformed number skips only its own key.
        for (String key : tag.getAllKeys()) try {
            if (key.startsWith("Planet") && tag.hasUUID(key)) {
                int planet = Integer.parseInt(key.substring(6));
                if (planet >= 0) ids.put(planet, tag.getUUID(key));
            }
            if (key.startsWith("Sleeping")) {
                int planet = Integer.parseInt(key.substring(8));
                if (planet >= 0) sleeping.put(planet, tag.getLong(key));
            }
        } catch (NumberFormatException ignored) {
            // Keys with a malformed planet number are skipped.
        }
    }

    /**
     * Creates and stores a random UUID on the first request and marks the data dirty so it gets
     * saved.
     */
    UUID id(int planet) {
        UUID id = ids.get(planet);
        if (id == null) {
            id = UUID.randomUUID();
            ids.put(planet, id);
            setDirty();
        }
        return id;
    }

    /**
     * id must be non-null because equals is called on it. The data is marked dirty only when the
     * stored UUID actually changes.
     */
    void replace(int planet, UUID id) {
        if (!id.equals(ids.get(planet))) {
            ids.put(planet, id);
            setDirty();
        }
    }

    Long sleeping(int planet) { return sleeping.get(planet); }

    void sleep(int planet, long chunk) {
        sleeping.put(planet, chunk);
        setDirty();
    }

    /**
     * Marks the data dirty even when the planet was not sleeping.
     */
    void awake(int planet) {
        sleeping.remove(planet);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ids.forEach((planet, id) -> tag.putUUID("Planet" + planet, id));
        sleeping.forEach((planet, chunk) -> tag.putLong("Sleeping" + planet, chunk));
        return tag;
    }
}
