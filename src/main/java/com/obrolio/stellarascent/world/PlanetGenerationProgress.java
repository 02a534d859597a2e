/*
 * Persists one long counter under the key "Cursor"; a new instance starts at zero, and FACTORY
 * restores the stored value when loading.
 */
package com.obrolio.stellarascent.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved cursor tracking how far planet generation has advanced. */
final class PlanetGenerationProgress extends SavedData {
    static final Factory<PlanetGenerationProgress> FACTORY = new Factory<>(PlanetGenerationProgress::new,
            (tag, registries) -> new PlanetGenerationProgress(tag.getLong("Cursor")));
    long cursor;

    private PlanetGenerationProgress() {}

    private PlanetGenerationProgress(long cursor) {
        this.cursor = cursor;
    }

    /**
     * Marking dirty ensures the incremented cursor is written at the next save.
     */
    void advance() {
        this.cursor++;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("Cursor", this.cursor);
        return tag;
    }
}
