/*
 * Migrates aquatic-category mobs once, tracked by a version marker in persistent data. Before
 * writing the marker it clears no-gravity on mobs that are flagged StellarHugeLife, come from the
 * minecraft namespace and carry none of the listed spawn-origin flags.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;

/**
 * Clears no-gravity once from resident vanilla aquatic mobs, skipping mobs
 * that came from commands, eggs, spawners, structures or DNA hatching.
 */
public final class NativeAquaticGravity {
    public static final String VERSION = "StellarAquaticGravityVersion";
    public static void migrate(Mob mob) {
        if (!HabitatPopulation.aquatic(mob.getType().getCategory())) return;
        var data = mob.getPersistentData();
        // Once the marker is written, later calls return here, so each mob is examined at most
        // once, even one that did not qualify.
        if (data.contains(VERSION)) return;
        if (data.getBoolean("StellarHugeLife") && mob.isNoGravity()
                && HabitatPopulation.aquatic(mob.getType().getCategory())
                && BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace().equals("minecraft")
                && !data.getBoolean("StellarCommandSpawn")
                && !data.getBoolean("StellarEggSpawn")
                && !data.getBoolean("StellarSpawnerSpawn")
                && !data.getBoolean("StellarStructureResident")
                && !data.getBoolean("StellarDnaHatch")) {
            mob.setNoGravity(false);
        }
        // The marker is written whether or not gravity was changed.
        data.putInt(VERSION, 1);
    }
    private NativeAquaticGravity() {}
}
