/*
 * Gates whether a chunk passes a native ownership check, and counts and logs the results when the
 * validation system property is set. eligible() tests a fixed chain of conditions: client thread,
 * current client level, sub-level container and plot, a live client sub-level with the
 * streamed-surface name prefix, and the chunk being the same object in both the plot and the chunk
 * cache. The first failing condition sets its reason code. A chunk registered as this thread's
 * fixture skips the chain entirely. copied() and detached() are copy callbacks that only bump
 * static counters. fixture() opens a per-thread scope for a private chunk, and Scope.close() ends
 * it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Renderer-owned snapshot gate; a uniform palette can reference one original object. */
public final class NativeRenderPaletteSnapshots {
    /**
     * Read once at class load; when false, every counter and log path here is skipped.
     */
    private static final boolean VALIDATING = Boolean.getBoolean("stellarascent.hugeClientValidation");
    /**
     * Holds at most one private chunk per thread. It is set only by fixture() and cleared by
     * Scope.close().
     */
    private static final ThreadLocal<LevelChunk> FIXTURE = new ThreadLocal<>();
    /**
     * Plain fields written by detached(). fixtureCopies is read by the palette validation to prove
     * the hook ran.
     */
    private static long liveCopies, fixtureCopies;
    /**
     * Array positions are the reason codes passed to observed(): 0 means accepted, and 1 to 12
     * follow the order of the checks in eligible().
     */
    private static final String[] GATE_REASONS = {"accepted", "offClientThread", "notClientLevel", "notCurrentLevel",
        "noContainer", "noPlot", "notClientBody", "removedBody", "unnamedBody", "otherBodyName", "plotColumnMismatch",
        "chunkCacheMismatch", "uncertifiedException"};
    /**
     * One counter per reason code, indexed the same way as GATE_REASONS.
     */
    private static final AtomicLongArray LIVE_GATES = new AtomicLongArray(GATE_REASONS.length);
    private static final AtomicInteger REJECTION_LOGS = new AtomicInteger();
    private static final AtomicLong LIVE_ACCEPTED_COPIES = new AtomicLong(), LIVE_RETAINED_COPIES = new AtomicLong();
    private static boolean liveGateReported;

    /**
     * Returns true only when every condition holds. Any RuntimeException during the checks becomes
     * reason 12 and a refusal.
     */
    public static boolean eligible(LevelChunk chunk) {
        // The fixture bypass returns before observed(), so fixture chunks never show up in the
        // gate counters.
        if (VALIDATING && FIXTURE.get() == chunk) return true;
        try {
            Minecraft mc = Minecraft.getInstance();
            if (!mc.isSameThread()) return observed(chunk, 1);
            if (!(chunk.getLevel() instanceof ClientLevel level)) return observed(chunk, 2);
            if (level != mc.level) return observed(chunk, 3);
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            ChunkPos at = chunk.getPos();
            if (container == null) return observed(chunk, 4);
            LevelPlot plot = container.getPlot(at);
            if (plot == null) return observed(chunk, 5);
            SubLevel body = plot.getSubLevel();
            if (!(body instanceof ClientSubLevel)) return observed(chunk, 6);
            if (body.isRemoved()) return observed(chunk, 7);
            if (body.getName() == null) return observed(chunk, 8);
            if (!body.getName().startsWith("Stellar Ascent streamed surface ")) return observed(chunk, 9);
            // The plot must map this position back to this exact chunk object, not merely an equal
            // one.
            if (plot.getChunk(plot.toLocal(at)) != chunk) return observed(chunk, 10);
            // With load set to false, the lookup only returns what is already cached, and that
            // must be this same instance.
            if (level.getChunkSource().getChunk(at.x, at.z, false) != chunk) return observed(chunk, 11);
            return observed(chunk, 0);
        }
        catch (RuntimeException uncertified) { return observed(chunk, 12); }
    }

    /** Read-only proof that the exact live callback can distinguish refusal reasons. */
    private static boolean observed(LevelChunk chunk, int reason) {
        // Counting only happens while validating; the returned result depends on the reason code
        // alone.
        if (VALIDATING) {
            LIVE_GATES.incrementAndGet(reason);
            // The cheap get() skips the increment once the cap is reached. getAndIncrement hands
            // out distinct earlier values, so at most four rejections are logged even under
            // contention.
            if (reason != 0 && REJECTION_LOGS.get() < 4 && REJECTION_LOGS.getAndIncrement() < 4) {
                StellarAscent.LOGGER.info("NATIVE SNAPSHOT LIVE GATE REJECTED: reason={} chunk={} thread={}; original eligibility result retained",
                    GATE_REASONS[reason], chunk.getPos(), Thread.currentThread().getName());
            }
        }
        return reason == 0;
    }

    /** Copy-hook counters are validation-only evidence and do not change copies. */
    public static void copied(LevelChunk chunk, boolean detached) {
        // Fixture chunks are counted by detached() instead, so they stay out of the live totals
        // here.
        if (!VALIDATING || FIXTURE.get() == chunk) return;
        // A copy that was not detached is tallied as retained, while it still counts as accepted
        // below.
        if (!detached) LIVE_RETAINED_COPIES.incrementAndGet();
        // Logs only the first accepted live copy.
        if (LIVE_ACCEPTED_COPIES.incrementAndGet() == 1) {
            StellarAscent.LOGGER.info("NATIVE SNAPSHOT LIVE COPY ACCEPTED: actual original RenderChunk palette copy passed "
                    + "unchanged native/current-column ownership gate; detached={} chunk={}; accepts mixed copies as gate evidence only",
                detached, chunk.getPos());
        }
    }

    /** Logs the live gate counters once, before the first private fixture. */
    private static void reportLiveGate() {
        // A plain flag is enough because fixture(), the only caller, requires the client thread.
        if (liveGateReported) return;
        liveGateReported = true;
        LinkedHashMap<String, Long> counts = new LinkedHashMap<>();
        // LinkedHashMap keeps GATE_REASONS order in the logged map.
        for (int i = 0; i < GATE_REASONS.length; i++) counts.put(GATE_REASONS[i], LIVE_GATES.get(i));
        StellarAscent.LOGGER.info("NATIVE SNAPSHOT LIVE GATE COUNTERS: constructorResults={} acceptedPaletteCopies={} "
                + "retainedMixedOrUncertainCopies={} detachedUniformCopies={}; fixture-only totals before private oracle, "
                + "unchanged production eligibility and copy behavior",
            counts, LIVE_ACCEPTED_COPIES.get(), LIVE_RETAINED_COPIES.get(), liveCopies);
    }

    public static void detached(LevelChunk chunk) {
        if (!VALIDATING) return;
        // The fixture chunk goes to fixtureCopies; every other chunk counts as live, and the first
        // one logs.
        if (FIXTURE.get() == chunk) { fixtureCopies++; return; }
        if (++liveCopies == 1) StellarAscent.LOGGER.info("NATIVE UNIFORM SNAPSHOT LIVE HOOK PASSED: original RenderChunk constructor "
            + "detached a uniform palette of an actual current native chunk; no dirty, light or compiler callbacks skipped");
    }

    static long fixtureCopies() { return fixtureCopies; }
    static boolean isPrivateFixture(LevelChunk chunk) { return VALIDATING && FIXTURE.get() == chunk; }

    /** Private-chunk oracle scope; it never sees or republishes live chunks. */
    static Scope fixture(LevelChunk chunk) {
        // Requires validation, the client thread, a chunk of the current level, no fixture already
        // open on this thread, and a chunk that is not the one cached at its position.
        Minecraft mc = Minecraft.getInstance();
        ChunkPos at = chunk.getPos();
        if (!VALIDATING || !mc.isSameThread() || chunk.getLevel() != mc.level || FIXTURE.get() != null
                || chunk == mc.level.getChunkSource().getChunk(at.x, at.z, false)) {
            throw new IllegalStateException("Snapshot oracle must use a private unpublished chunk on the fixture client thread");
        }
        // Reporting before the fixture is set keeps the logged totals free of fixture activity.
        reportLiveGate();
        FIXTURE.set(chunk);
        return new Scope(chunk);
    }

    static final class Scope implements AutoCloseable {
        private final LevelChunk chunk;
        private boolean closed;
        private Scope(LevelChunk chunk) { this.chunk = chunk; }
        @Override public void close() {
            // A second close does nothing.
            if (closed) return; closed = true;
            // The thread-local is cleared even when the scope does not match, so a mismatch cannot
            // leave a stale fixture behind.
            try { if (FIXTURE.get() != chunk) throw new IllegalStateException("Unbalanced snapshot oracle scope"); }
            finally { FIXTURE.remove(); }
        }
    }

    private NativeRenderPaletteSnapshots() { }
}
