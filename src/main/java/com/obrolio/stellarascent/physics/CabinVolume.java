/*
 * Flood-fills air cells breadth-first from a start block, recording each blocked neighbour as
 * boundary. Any escape from the bounds or overflow of MAX_CELLS returns empty, so a result is
 * always a closed volume. find blocks a face when the neighbour is sealed, while findFaces lets
 * callers block single faces.
 */
package com.obrolio.stellarascent.physics;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public record CabinVolume(Set<BlockPos> air, Set<BlockPos> boundary) {
    /**
     * The air set never grows past this cap, because the size check comes before each insertion.
     */
    public static final int MAX_CELLS = 16_384;

    public static Optional<CabinVolume> find(
        AABB bounds, BlockPos start, Predicate<BlockPos> sealed
    ) {
        return findFaces(bounds, start, sealed, (pos, direction) -> sealed.test(pos.relative(direction)));
    }

    public static Optional<CabinVolume> findFaces(
        AABB bounds, BlockPos start, Predicate<BlockPos> sealed,
        BiPredicate<BlockPos, Direction> impassable
    ) {
        // Containment is tested at cell centres. A start outside the bounds or already sealed
        // yields empty.
        if (!bounds.contains(start.getX() + .5, start.getY() + .5, start.getZ() + .5)
            || sealed.test(start)) return Optional.empty();
        Set<BlockPos> air = new java.util.HashSet<>();
        Set<BlockPos> boundary = new java.util.HashSet<>();
        ArrayDeque<BlockPos> work = new ArrayDeque<>();
        air.add(start);
        work.add(start);
        while (!work.isEmpty()) {
            BlockPos pos = work.removeFirst();
            for (Direction direction : DIRECTIONS) {
                BlockPos next = pos.relative(direction);
                // Cells already filled are skipped before the face test, so each air cell is
                // queued exactly once.
                if (air.contains(next)) continue;
                if (impassable.test(pos, direction)) {
                    boundary.add(next);
                    continue;
                }
                if (!bounds.contains(next.getX() + .5, next.getY() + .5, next.getZ() + .5)
                    || air.size() >= MAX_CELLS) return Optional.empty();
                air.add(next);
                work.addLast(next);
            }
        }
        // The result holds immutable copies of both sets.
        return Optional.of(new CabinVolume(Set.copyOf(air), Set.copyOf(boundary)));
    }

    private static final Direction[] DIRECTIONS = Direction.values();
}
