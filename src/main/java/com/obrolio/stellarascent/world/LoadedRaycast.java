/*
 * Marks block queries on huge-world server levels with a per-thread nesting count, so code on the
 * same thread can ask active() whether it is running inside such a query; on other levels the
 * query runs unmarked.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.world.huge.HugeWorldFormat;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** Tracks a per-thread scope for sensor rays cast in huge-world server levels. */
public final class LoadedRaycast {
    /**
     * Nesting depth for the calling thread; 0 means outside any scope.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    public static boolean active() {
        return DEPTH.get() > 0;
    }

    public static <T> T inspect(Level level, Supplier<T> action) {
        if (!(level instanceof ServerLevel) || !HugeWorldFormat.enabled(level)) {
            return action.get();
        }
        int previous = DEPTH.get();
        DEPTH.set(previous + 1);
        try {
            return action.get();
        } finally {
            // The outermost scope removes the entry instead of storing 0, and nested scopes put
            // back the outer count, so depth 1 to 2 returns to 1 and active() stays true.
            if (previous == 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(previous);
            }
        }
    }

    public static BlockHitResult clip(Level level, ClipContext context) {
        return inspect(level, () -> level.clip(context));
    }

    private LoadedRaycast() {
    }
}
