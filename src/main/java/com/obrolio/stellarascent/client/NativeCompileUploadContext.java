/*
 * Holds scoped contexts that carry the original compile task and sort task to the upload call. It
 * lets the fence test swap in its own executor for one specific index upload. Executor lookup
 * prefers a matching fixture and otherwise falls back to the actual-sort validation's executor.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Carries each exact original task to the already-schedule-captured upload call.
 */
public final class NativeCompileUploadContext {
    public static final DeferredPublicationContext<CompileTaskCancellation> SCOPE =
            new DeferredPublicationContext<>();
    public static final DeferredPublicationContext<NativeSortFenceTask> INDEX =
            new DeferredPublicationContext<>();
    private record FixtureUpload(Executor executor,
                                 ByteBufferBuilder.Result indices, VertexBuffer buffer) {
    }
    private static final DeferredPublicationContext<FixtureUpload> FIXTURE_EXECUTOR =
            new DeferredPublicationContext<>();
    /**
     * Ensures the registration message is logged only for the first sort seen.
     */
    private static boolean observedSort;

    public static void sortRegistered() {
        if (!observedSort) {
            observedSort = true;
            StellarAscent.LOGGER.info("NATIVE SORT FENCE LIVE REGISTRATION PASSED: actual native "
                    + "ResortTransparencyTask captured geometry generation, compiled identity and address "
                    + "before original schedule; actual upload additionally requires matching published generation");
        }
    }
    /**
     * Uses the fixture executor only when the pending upload has the same index result and buffer
     * objects, compared by identity, as the fixture that is currently set. Any other upload goes
     * to NativeActualSortValidation.executor.
     */
    public static Executor executor(Executor original,
                                    ByteBufferBuilder.Result indices, VertexBuffer buffer) {
        var fixture = FIXTURE_EXECUTOR.current();
        return fixture != null && fixture.indices() == indices && fixture.buffer() == buffer
                ? fixture.executor()
                : NativeActualSortValidation.executor(original, indices, buffer);
    }

    /**
     * Allowed only under the prototype flag, on the client thread, and for a section with no
     * resolved owner. The fixture is set only while work runs; any other call throws instead of
     * redirecting an upload.
     */
    static <R> R fixtureExecutor(SectionRenderDispatcher.RenderSection section,
                                 ByteBufferBuilder.Result indices, VertexBuffer buffer, Executor executor,
                                 Supplier<R> work) {
        if (NativeCompileSource.PROTOTYPE && Minecraft.getInstance().isSameThread()
                && NativeCompileSource.owner(section) == null) {
            return FIXTURE_EXECUTOR.with(new FixtureUpload(executor, indices, buffer), work);
        }
        throw new IllegalStateException(
                "Upload oracle requires an unpublished private section in the opted-in fixture");
    }

    private NativeCompileUploadContext() {
    }
}
