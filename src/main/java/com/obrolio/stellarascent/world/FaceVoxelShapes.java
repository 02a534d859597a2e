/*
 * Rotates a voxel shape about the block centre into a face orientation, and caches the result per
 * thread, keyed by the identity of the source shape. TOP, empty and full-block shapes are returned
 * unchanged. For any other shape, each box has both corners moved so the block centre is the
 * origin, mapped through the face's x/y/z functions, and moved back. The corners are then
 * re-sorted into a new box. The union of these boxes is stored in a slot indexed by the face
 * ordinal.
 */
package com.obrolio.stellarascent.world;

import java.util.IdentityHashMap;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Cached face-rotated voxel shapes. */
public final class FaceVoxelShapes {
    /**
     * Each thread has its own identity map, so no locking is needed. Shapes that are equal but
     * distinct objects get separate entries.
     */
    private static final ThreadLocal<IdentityHashMap<VoxelShape,VoxelShape[]>> CACHE =
        ThreadLocal.withInitial(IdentityHashMap::new);

    public static VoxelShape rotate(VoxelShape shape, FaceOrientation face) {
        if (face == FaceOrientation.TOP || shape.isEmpty() || shape == Shapes.block()) return shape;
        IdentityHashMap<VoxelShape,VoxelShape[]> table = CACHE.get();
        // The whole table is dropped once it reaches 512 source shapes, which bounds memory; later
        // calls rebuild their entries.
        if (table.size() >= 512) table.clear();
        VoxelShape[] rotations = table.computeIfAbsent(shape, ignored -> new VoxelShape[6]);
        if (rotations[face.ordinal()] != null) return rotations[face.ordinal()];

        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            // Subtracting .5 makes the turn happen about the block centre (0.5, 0.5, 0.5) rather
            // than the block's corner.
            double minX = face.x(box.minX - .5,box.minY - .5,box.minZ - .5) + .5;
            double minY = face.y(box.minX - .5,box.minY - .5,box.minZ - .5) + .5;
            double minZ = face.z(box.minX - .5,box.minY - .5,box.minZ - .5) + .5;
            double maxX = face.x(box.maxX - .5,box.maxY - .5,box.maxZ - .5) + .5;
            double maxY = face.y(box.maxX - .5,box.maxY - .5,box.maxZ - .5) + .5;
            double maxZ = face.z(box.maxX - .5,box.maxY - .5,box.maxZ - .5) + .5;
            // Min and max are recomputed because a rotation can swap corners. For example, if x is
            // negated, a min x of 0 becomes 1 and a max x of 1 becomes 0.
            result = Shapes.or(result,Shapes.box(Math.min(minX,maxX),Math.min(minY,maxY),Math.min(minZ,maxZ),
                Math.max(minX,maxX),Math.max(minY,maxY),Math.max(minZ,maxZ)));
        }
        // optimize merges the unioned boxes before the result is stored in the cache slot and
        // returned.
        return rotations[face.ordinal()] = result.optimize();
    }

    private FaceVoxelShapes() {
    }
}
