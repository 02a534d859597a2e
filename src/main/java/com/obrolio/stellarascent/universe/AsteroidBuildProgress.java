/*
 * Stores which asteroid pages have been published as a bit set in an NBT tag, with a 4096-bit cap
 * enforced on both read and write.
 */
package com.obrolio.stellarascent.universe;

import java.util.BitSet;

import net.minecraft.nbt.CompoundTag;

/** Published-page progress of an asteroid build. */
public final class AsteroidBuildProgress {
    /** Reads the page set, falling back to the older single-long form. */
    public static BitSet read(CompoundTag tag) {
        // The single-long form can only record pages 0 to 63.
        var result = tag.contains("PublishedPages")
                ? BitSet.valueOf(tag.getLongArray("PublishedPages"))
                : BitSet.valueOf(new long[]{tag.getLong("Published")});
        // length() is the highest set bit plus one, so any bit at index 4096 or above is rejected.
        if (result.length() > 4096)
            throw new IllegalArgumentException("Asteroid build budget");
        return result;
    }

    public static void write(CompoundTag tag, BitSet progress) {
        if (progress.length() > 4096)
            throw new IllegalArgumentException("Asteroid build budget");
        tag.putLongArray("PublishedPages", progress.toLongArray());
        // Dropping the single-long key keeps read() on the array form.
        tag.remove("Published");
    }

    private AsteroidBuildProgress() {}
}
