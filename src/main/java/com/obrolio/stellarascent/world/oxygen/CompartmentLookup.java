/*
 * Finds the block cell for a scene position. It first tries the world cell and accepts it only if
 * that cell's room has no owner. It then tries each frame's local transform of the point,
 * accepting a room only if that same frame owns it. It returns null otherwise.
 */
package com.obrolio.stellarascent.world.oxygen;

import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class CompartmentLookup {
    static <T> BlockPos find(Vec3 scene, Function<BlockPos, T> index, Function<T, UUID> owner, Iterable<UUID> frames,
                             BiFunction<UUID, Vec3, Vec3> local) {
        BlockPos pos = BlockPos.containing(scene);
        T room = index.apply(pos);
        if (room != null && owner.apply(room) == null) return pos;
        for (UUID frame : frames) {
            Vec3 transformed = local.apply(frame, scene);
            // A frame can refuse to map the point. An owned room is never matched through the raw
            // world cell, only through its own frame.
            if (transformed == null) continue;
            pos = BlockPos.containing(transformed);
            room = index.apply(pos);
            if (room != null && frame.equals(owner.apply(room))) return pos;
        }
        return null;
    }

    private CompartmentLookup() {
    }
}
