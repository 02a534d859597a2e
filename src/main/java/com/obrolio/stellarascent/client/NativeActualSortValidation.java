package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

/**
 * Client fixture for the native transparency-sort fence. While a scope is active on the client
 * thread, resorts of its one witness section are captured instead of scheduled, their index
 * uploads are held instead of run, and the closes of their index results are counted. verify()
 * asks the real section for a resort and checks that the original task was fenced with the
 * section, its current compiled data and a stamp, and that cancelling it goes through the fence.
 */
public final class NativeActualSortValidation {
    /**
     * Thread-local, so only calls on the thread running verify() see the scope. Resorts, uploads
     * and closes on other threads pass through untouched.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    private static final class Scope {
        final VanillaChunkedSubLevelRenderData owner;
        final SectionRenderDispatcher.RenderSection section;
        final List<Object> captured = new ArrayList<>();
        final IdentityHashMap<VertexBuffer, Object> buffers = new IdentityHashMap<>();
        final IdentityHashMap<ByteBufferBuilder.Result, Integer> closes = new IdentityHashMap<>();
        final List<Runnable> uploads = new ArrayList<>();

        Scope(VanillaChunkedSubLevelRenderData owner, SectionRenderDispatcher.RenderSection section) {
            this.owner = owner;
            this.section = section;
        }
    }

    /** The owner of the fixture's witness section while the fixture runs; null otherwise. */
    static VanillaChunkedSubLevelRenderData privateOwner(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        // Compared by identity, so only the one witness section object maps to the owner.
        return scope != null && scope.section == section ? scope.owner : null;
    }

    /** True when the resort belongs to the fixture; it is then kept and not scheduled. */
    public static boolean capture(SectionRenderDispatcher.RenderSection section, Object task) {
        Scope scope = ACTIVE.get();
        if (scope == null || scope.section != section) return false;
        // The cap of 8 turns a runaway stream of resorts into a failure instead of a growing list.
        check(scope.captured.size() < 8, "Unbounded captured fixture resorts");
        scope.captured.add(task);
        return true;
    }

    /** Records the index result and target buffer of a captured resort's upload. */
    public static void queue(Object sortTask, ByteBufferBuilder.Result indices, VertexBuffer buffer) {
        Scope scope = ACTIVE.get();
        // Only index results of captured resorts are tracked.
        if (scope == null || !scope.captured.contains(sortTask)) return;
        // Each index result is registered once. A count above 1 in verify therefore means a
        // repeated close, not a repeated registration.
        check(!scope.closes.containsKey(indices), "Repeated fixture index result ownership");
        // Starts at 0 so that verify can require exactly one close per result.
        scope.closes.put(indices, 0);
        scope.buffers.put(buffer, sortTask);
    }

    public static void closed(ByteBufferBuilder.Result result) {
        Scope scope = ACTIVE.get();
        // Closes of untracked results are ignored. merge adds 1 to the tracked count.
        if (scope != null && scope.closes.containsKey(result)) scope.closes.merge(result, 1, Integer::sum);
    }

    /** Uploads into a captured resort's buffer are held by the fixture; all others run as before. */
    public static Executor executor(Executor original, ByteBufferBuilder.Result indices, VertexBuffer buffer) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.buffers.containsKey(buffer)) return original;
        // The returned executor keeps the runnable instead of running it. Held uploads stay in the
        // list and never run.
        return runnable -> {
            check(scope.uploads.size() < 8, "Unbounded held fixture index uploads");
            scope.uploads.add(runnable);
        };
    }

    static void verify() {
        // Must run on the client thread with no scope active. A nested scope would replace the
        // outer one, and its remove() would clear both.
        check(NativeCompileSource.PROTOTYPE && Minecraft.getInstance().isSameThread() && ACTIVE.get() == null,
                "Actual sort qualification is an isolated opted-in client-thread fixture");
        ClientSubLevel body = ClientHugeWorld.body();
        check(body != null && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData,
                "No native owner for sort qualification");
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) body.getRenderData();
        SectionRenderDispatcher dispatcher = ((NativeHandoffRenderAccess) data).stellarAscent$dispatcher();
        SectionRenderDispatcher.RenderSection witness = null;
        // The witness is the first received native section with translucent geometry, so the
        // resort has something to sort.
        for (SectionRenderDispatcher.RenderSection candidate : data.allRenderSections())
            if (NativeCompileSource.current(candidate) != null && !candidate.getCompiled().isEmpty(RenderType.translucent())) {
                witness = candidate;
                break;
            }
        check(witness != null, "No received native section with translucent geometry");
        // Taken before the resort so that the task's compiled data and the live section can be
        // compared by identity afterwards.
        var compiled = witness.getCompiled();
        Scope scope = new Scope(data, witness);
        ACTIVE.set(scope);
        int captured;
        try {
            witness.resortTransparency(RenderType.translucent(), dispatcher);
            check(scope.captured.size() == 1, "Original resort did not reach the fenced schedule");
            // The captured object must be the original resort implementing NativeSortFenceTask.
            // Any other type fails with ClassCastException.
            NativeSortFenceTask task = (NativeSortFenceTask) scope.captured.getFirst();
            check(task.stellarAscent$nativeSortFence() && task.stellarAscent$sortOwner() == witness
                    && task.stellarAscent$sortCompiled() == compiled && task.stellarAscent$sortStamp() != null,
                    "Original resort lost its section, compiled identity or stamp");
            ((SectionRenderDispatcher.RenderSection.CompileTask) task).cancel();
            check(task.stellarAscent$cancelled(), "Fenced resort cancellation did not reach the original task");
            captured = scope.captured.size();
        } finally {
            // Removed in finally so that a failed check never leaves the scope active for later
            // calls on this thread.
            ACTIVE.remove();
        }
        // The cancelled resort must not have handed any upload to the held executor.
        check(scope.uploads.isEmpty(), "A cancelled fixture resort still queued an index upload");
        // allMatch holds on an empty map, so a run that tracked no index result passes this check.
        check(scope.closes.values().stream().allMatch(n -> n == 1), "A fixture index result was not closed exactly once");
        // The live slot must still hold the witness, and the witness must keep the same compiled
        // object.
        check(data.getRenderSection(SectionPos.of(witness.getOrigin())) == witness && witness.getCompiled() == compiled,
                "Sort fixture changed a live slot or compiled section");
        StellarAscent.LOGGER.info("NATIVE ACTUAL SORT FENCE PASSED: {} original ResortTransparencyTask captured before schedule with section, compiled identity and stamp; fenced cancel reached the original task; {} index results closed once; no live slot or compiled change",
                captured, scope.closes.size());
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private NativeActualSortValidation() {
    }
}
