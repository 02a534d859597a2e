/*
 * Per-world saved data holding one persistent UUID each for the sun and the moon. id creates a
 * random UUID on first request and replace overwrites it. Both mark the data dirty so save writes
 * the "Sun" and "Moon" tags, and the tag constructor reads them back. FACTORY builds an empty
 * instance or one loaded from a tag.
 */
package com.obrolio.stellarascent.physics;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

final class CelestialSubLevelData extends SavedData {
    static final Factory<CelestialSubLevelData> FACTORY = new Factory<>(
        CelestialSubLevelData::new, (tag, registries) -> new CelestialSubLevelData(tag));

    private UUID sun, moon;

    private CelestialSubLevelData() {
    }

    private CelestialSubLevelData(final CompoundTag tag) {
        if (tag.hasUUID("Sun")) sun = tag.getUUID("Sun");
        if (tag.hasUUID("Moon")) moon = tag.getUUID("Moon");
    }

    UUID id(final CelestialSystem.Body body) {
        // Any body other than SUN uses the moon slot.
        UUID found = body == CelestialSystem.Body.SUN ? sun : moon;
        if (found == null) {
            found = UUID.randomUUID();
            if (body == CelestialSystem.Body.SUN) sun = found;
            else moon = found;
            setDirty();
        }
        return found;
    }

    /** Stores the given id for the body, marking the data dirty when it changes. */
    void replace(final CelestialSystem.Body body, final UUID id) {
        UUID current = body == CelestialSystem.Body.SUN ? sun : moon;
        // id must not be null, since equals is called on it. Passing the same id leaves the data
        // clean.
        if (!id.equals(current)) {
            if (body == CelestialSystem.Body.SUN) sun = id;
            else moon = id;
            setDirty();
        }
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Null ids are not written, so after a load id creates new ones for them.
        if (sun != null) tag.putUUID("Sun", sun);
        if (moon != null) tag.putUUID("Moon", moon);
        return tag;
    }
}
