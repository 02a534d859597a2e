/*
 * Records where a kraken spawner sits in native-terrain source coordinates on its pirate's
 * persistent data, and later resolves that record to a plot position. bind writes the planet, face
 * ordinal and packed source block under one key. spawner returns a position only when the habitat
 * near the pirate has the same planet and face and the stored block is loaded.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Stores a kraken spawner's logical source position on its pirate for native terrain. */
public final class NativeKrakenEncounter {
    public interface Spawner { boolean stellar$pirateDied(UUID pirateId); }

    private static final String KEY = "StellarKrakenSpawner";

    private NativeKrakenEncounter() {}

    /**
     * Does nothing when plotOrigin is not inside a habitat. An existing tag under the key is
     * replaced.
     */
    public static void bind(ServerLevel level, Entity pirate, Vec3 plotOrigin) {
        HugeWorldRuntime.Habitat habitat = HugeEcology.atBlock(level, BlockPos.containing(plotOrigin));
        if (habitat == null) return;
        // plotOrigin is converted to scene coordinates before taking its source block.
        BlockPos source = habitat.source(NativeEncounterCoordinates.scene(level, plotOrigin));
        CompoundTag tag = new CompoundTag();
        tag.putInt("Planet", habitat.planet());
        tag.putInt("Face", habitat.frame().patch().face().ordinal());
        // asLong packs the block into one long, and BlockPos.of in spawner reverses it.
        tag.putLong("Source", source.asLong());
        pirate.getPersistentData().put(KEY, tag);
    }

    /** Null unless the stored spawner matches this habitat and is resident. */
    public static BlockPos spawner(ServerLevel level, Entity pirate) {
        if (!pirate.getPersistentData().contains(KEY)) return null;
        // Looks up the habitat from the pirate's current position, so a pirate now in a different
        // planet or face habitat gets null.
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, pirate.position());
        if (habitat == null) return null;
        CompoundTag tag = pirate.getPersistentData().getCompound(KEY);
        if (tag.getInt("Planet") != habitat.planet()
                || tag.getInt("Face") != habitat.frame().patch().face().ordinal()) return null;
        BlockPos source = BlockPos.of(tag.getLong("Source"));
        return habitat.loaded(source) ? habitat.plot(source) : null;
    }
}
