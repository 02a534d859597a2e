/*
 * Runs a self-check on a server level. It casts four rays through empty far terrain that must all
 * miss, then reads a resident block inside a scope and compares it with a plain read. It also
 * confirms the scope is gone afterwards, including after an exception, and that the loaded chunk
 * count never changed.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.StellarAscent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Checks that sensor rays miss empty far terrain, keep resident blocks, clean up their scope and load no chunks. */
public final class LoadedRaycastValidation {
    public static void check(ServerLevel level, BlockPos resident) {
        BlockState residentState = level.getBlockState(resident);
        // Loaded chunk count before any ray; it is compared at the end to show that the rays and
        // scoped reads loaded nothing.
        int before = level.getChunkSource().getLoadedChunksCount();
        Vec3 from = new Vec3(-9_000_000.5, 100.0, -9_000_000.5);
        for (int i = 0; i < 4; i++) {
            // Each ray runs 256 blocks on both horizontal axes: i = 0, 1, 2, 3 gives (+,+), (-,+),
            // (+,-), (-,-), the four diagonals around the start point.
            Vec3 to = from.add(i % 2 == 0 ? 256.0 : -256.0, 0.0, i < 2 ? 256.0 : -256.0);
            if (LoadedRaycast.clip(level, new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, (Entity) null)).getType() != HitResult.Type.MISS) {
                throw new IllegalStateException("Empty sensor ray hit phantom terrain");
            }
        }
        BlockState sensed = LoadedRaycast.inspect(level, () -> level.getBlockState(resident));
        if (!sensed.equals(residentState)) {
            throw new IllegalStateException("Sensor rays lost resident contraption geometry");
        }
        if (LoadedRaycast.active()) {
            throw new IllegalStateException("Sensor scope leaked into ordinary block access");
        }
        try {
            // The throwing action checks that the finally block in inspect still drops the scope
            // when the action fails.
            LoadedRaycast.inspect(level, () -> {
                throw new IllegalArgumentException("scope cleanup");
            });
        } catch (IllegalArgumentException expected) {
            // Expected; only the scope cleanup after the failure is checked below.
        }
        if (LoadedRaycast.active() || level.getChunkSource().getLoadedChunksCount() != before) {
            throw new IllegalStateException("Sensor rays loaded chunks or leaked scope after failure");
        }
        StellarAscent.LOGGER.info("LOADED SENSOR RAYS PASSED: four diagonal shadow/exhaust rays, " +
                "resident contraption block and exception cleanup, zero chunks generated");
    }

    private LoadedRaycastValidation() {
    }
}
