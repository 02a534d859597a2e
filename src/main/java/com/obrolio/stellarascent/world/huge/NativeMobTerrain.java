/*
 * Adjusts an entity's requested move near native terrain. Boats are handed to NativeBoatTerrain,
 * and entities waiting on terrain loading get a zero move. A mob or item on a huge-format server
 * level, outside any sub-level, is stopped when any foot corner after the move would land on an
 * unloaded block.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;

/** Movement guard that stops mobs and items at non-resident native terrain. */
public final class NativeMobTerrain {
    private NativeMobTerrain() {}

    public static Vec3 residentMove(Entity entity, Vec3 movement) {
        if (entity instanceof Boat boat) return NativeBoatTerrain.residentMove(boat, movement);
        // Checked before the type filter, so any entity that NativeTerrainItems reports as waiting
        // is frozen.
        if (NativeTerrainItems.waiting(entity)) return Vec3.ZERO;
        if (!(entity instanceof Mob) && !(entity instanceof ItemEntity)) return movement;
        // Passes through unchanged for no-physics entities, passengers, moves shorter than about
        // 1e-6 blocks, non-huge levels and entities inside a sub-level.
        if (entity.noPhysics || entity.isPassenger() || movement.lengthSqr() < 1.0E-12
                || !(entity.level() instanceof ServerLevel level)
                || !HugeWorldFormat.enabled(level) || Sable.HELPER.getContaining(entity) != null) return movement;
        HugeWorldRuntime.Habitat habitat = HugeEcology.near(level, entity.position());
        if (habitat == null) return movement;
        // Every foot corner of the moved bounding box must land on resident terrain.
        double radius = entity.getBbWidth() * 0.5;
        for (double x : new double[] {-radius, radius}) for (double z : new double[] {-radius, radius}) {
            Vec3 at = entity.position().add(movement).add(x, 0, z);
            if (!habitat.loaded(habitat.source(at))) {
                // Clears the velocity as well as the returned move, so the entity stops instead of
                // keeping its momentum.
                entity.setDeltaMovement(Vec3.ZERO);
                return Vec3.ZERO;
            }
        }
        return movement;
    }
}
