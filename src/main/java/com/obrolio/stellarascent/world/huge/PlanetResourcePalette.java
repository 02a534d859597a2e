/*
 * Stores each planet seed's chosen ore id list so the choice survives restarts. get opens a single
 * store in the overworld's data storage under "stellar_planet_resources" and returns the cached
 * list, or picks one with AsteroidOrePalette.select. save and load map the store to a "Palettes"
 * list of compounds. Each compound holds a "Seed" plus the ids written by AsteroidOrePalette.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AsteroidOrePalette;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class PlanetResourcePalette extends SavedData {
    private final Map<Long, List<String>> palettes = new HashMap<>();

    public static List<String> get(ServerLevel level, long seed) {
        // Saved data and the plain HashMap are touched with no locking, so calls off the server
        // thread are refused.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Resource assignment requires server owner thread");
        }
        // The overworld's storage is used whatever level is passed in, so every dimension shares
        // this one store.
        PlanetResourcePalette store = level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlanetResourcePalette::new, PlanetResourcePalette::load),
                "stellar_planet_resources");
        return store.palettes.computeIfAbsent(seed, s -> {
            // Marked dirty only when a new seed gets a palette, so repeat lookups trigger no save.
            store.setDirty();
            return AsteroidOrePalette.select(s, level.registryAccess());
        });
    }

    static PlanetResourcePalette load(CompoundTag tag, HolderLookup.Provider lookup) {
        PlanetResourcePalette result = new PlanetResourcePalette();
        for (Tag raw : tag.getList("Palettes", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) raw;
            result.palettes.put(t.getLong("Seed"), AsteroidOrePalette.read(t));
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag entries = new ListTag();
        palettes.forEach((seed, ids) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("Seed", seed);
            AsteroidOrePalette.write(t, ids);
            entries.add(t);
        });
        tag.put("Palettes", entries);
        return tag;
    }
}
