package com.obrolio.stellarascent.world.huge;

import net.minecraft.world.entity.MobCategory;

/**
 * Resident caps of one huge-world habitat. Each category has its own cap; the aquatic categories
 * also share one bucket, so water life as a whole stays at twelve residents, and every habitat
 * together stays under the 192 live residents the ecology tracks.
 */
final class HabitatPopulation {
    /** Live residents over all habitats. */
    static final int TOTAL = 192;
    /** Residents of the shared aquatic bucket per habitat. */
    static final int AQUATIC = 12;

    /** The water categories: fish, squid, glow squid and axolotls. */
    static boolean aquatic(MobCategory category) {
        // Only these four categories share the aquatic bucket.
        return category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT
            || category == MobCategory.UNDERGROUND_WATER_CREATURE || category == MobCategory.AXOLOTLS;
    }

    /** Two categories count against the same bucket when they are equal or both aquatic. */
    static boolean sameBucket(MobCategory a, MobCategory b) {
        return a == b || aquatic(a) && aquatic(b);
    }

    /** Residents of one category a habitat holds at most. */
    static int cap(MobCategory category) {
        // The switch has no default, so it must name every MobCategory. MISC's cap of 0 means it
        // never has room.
        return switch (category) {
            case MONSTER -> 24;
            case CREATURE -> 12;
            case AMBIENT -> 6;
            case WATER_AMBIENT -> 8;
            case WATER_CREATURE, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> 4;
            case MISC -> 0;
        };
    }

    /**
     * Whether one more resident fits: count holds the habitat's residents of the category,
     * bucketCount those of its bucket, total every live resident.
     */
    static boolean hasRoom(MobCategory category, long count, long bucketCount, int total) {
        // The global total is checked before anything per habitat.
        if (total >= TOTAL || count >= cap(category)) return false;
        // For aquatic categories the shared bucket binds. WATER_AMBIENT with 5 of its own (cap 8)
        // but 12 in the water bucket has no room. Their caps add to 20, above the bucket's 12.
        return bucketCount < (aquatic(category) ? AQUATIC : cap(category));
    }

    private HabitatPopulation() {}
}
