/*
 * Keeps a per-thread "current" entity for fluid queries and uses it to drop sub-levels that
 * NativeSceneIsolation does not allow for that entity. It also reports whether native terrain
 * around a mob is resident. enter and leave must be called in pairs, with leave given the value
 * enter returned, so a nested scope puts the outer entity back.
 */
package com.obrolio.stellarascent.world.huge;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A fluid query belongs to one server thread and one optional terrain entity. */
public final class NativeFluidScope {
    /**
     * Thread-local, so each server thread keeps its own scope.
     */
    private static final ThreadLocal<Entity> current = new ThreadLocal<>();

    private NativeFluidScope() {}

    /**
     * Returns the outer scope's entity, or null, to be handed back to leave.
     */
    public static Entity enter(Entity entity) {
        Entity previous = current.get();
        current.set(entity);
        return previous;
    }

    public static void leave(Entity previous) {
        // When there is no outer scope, the entry is removed instead of being set to null.
        if (previous == null) current.remove();
        else current.set(previous);
    }

    /** Entity-local ad-hoc fluid lookup must not confuse missing pages with absent fluid. */
    public static boolean residentFluidTerrain(Entity entity) {
        // Returns false for non-mobs, non-server levels, levels without the huge format, and mobs
        // contained in a sub-level.
        if (!(entity instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || !HugeWorldFormat.enabled(level) || Sable.HELPER.getContaining(mob) != null) return false;
        // The arena habitat is preferred, with the nearest habitat as a fallback.
        HugeWorldRuntime.Habitat habitat = HugeEcology.arenaHabitat(mob);
        if (habitat == null) habitat = HugeEcology.near(level, mob.position());
        if (habitat == null) return false;
        // The 0.001 inflation also tests points just past each face of the box.
        AABB box = mob.getBoundingBox().inflate(1.0E-3);
        // Bits 0, 1 and 2 of i pick min or max for x, y and z. For example, i=5 (binary 101) gives
        // maxX, minY, maxZ.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3((i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY, (i & 4) == 0 ? box.minZ : box.maxZ);
            if (!habitat.loaded(habitat.source(corner))) return false;
        }
        return true;
    }

    /** Preserve the existing collection while subtracting incompatible scenes. */
    public static Iterable<SubLevel> filter(Iterable<SubLevel> candidates) {
        Entity entity = current.get();
        if (entity == null) return candidates;
        // The first pass only looks for one rejected body, and if there is none the same iterable
        // is returned uncopied. Otherwise a second pass builds a new list of allowed bodies in
        // their original order, so candidates must be iterable twice.
        for (SubLevel body : candidates) {
            if (!NativeSceneIsolation.allows(entity, body)) {
                ArrayList<SubLevel> accepted = new ArrayList<>();
                for (SubLevel candidate : candidates) {
                    if (NativeSceneIsolation.allows(entity, candidate)) accepted.add(candidate);
                }
                return accepted;
            }
        }
        return candidates;
    }
}
