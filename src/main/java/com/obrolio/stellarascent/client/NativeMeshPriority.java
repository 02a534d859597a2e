package com.obrolio.stellarascent.client;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/** Scopes upload urgency around vanilla's compile call. */
public final class NativeMeshPriority {
    private static final ThreadLocal<Double> urgent = new ThreadLocal<>();
    private static final AtomicLong sequence = new AtomicLong();
    private static final UrgentMeshBudget warmupBudget = new UrgentMeshBudget();

    static void beginWarmupTick(){ if (NativeCompileCoalescing.ENABLED) warmupBudget.begin(); }
    static void endWarmupTick(){ warmupBudget.end(); }
    /**
     * Falls back to an allowance of 2 when coalescing is disabled.
     */
    static int boatAllowance(){ return NativeCompileCoalescing.ENABLED ? warmupBudget.reserveBoat() : 2; }

    public static boolean urgent() { return urgent.get() != null; }
    /**
     * Only valid inside compile; outside it the empty ThreadLocal unboxes to a
     * NullPointerException.
     */
    public static double distance() { return urgent.get(); }

    static long creationFloor(CompileTaskCancellation task,long beforeScheduling){
        // A native fence carries its own completion count from when it was created.
        return task instanceof NativeCompileFenceTask fence&&fence.stellarAscent$nativeFence()
            ?fence.stellarAscent$creationCompletions():beforeScheduling;
    }

    static double priority(long order) {
        // Far below any ordinary distance, ordered by scheduling sequence.
        return -1_000_000_000_000d + Math.clamp(order, 0L, 999_999_999_999L);
    }

    /** Schedules a rebuild with an urgent priority that keeps urgent builds in scheduling order. */
    public static CompileTaskCancellation compile(SectionRenderDispatcher.RenderSection section,
        SectionRenderDispatcher dispatcher,RenderRegionCache cache) {
        if (NativeCompileCoalescing.ENABLED) warmupBudget.scheduled();
        // Saves any outer priority so nested compile calls restore it instead of clearing it.
        var old=urgent.get(); urgent.set(priority(sequence.getAndIncrement()));
        try { section.rebuildSectionAsync(dispatcher,cache);
            // Returns the task created by the rebuild while the urgent priority is still set on
            // this thread.
            return ((NativeCompileOwnership)section).stellarAscent$currentCompileTask(); }
        finally { if(old==null) urgent.remove(); else urgent.set(old); }
    }

    private NativeMeshPriority() {}
}
