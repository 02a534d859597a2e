/*
 * Runs a one-time render-thread self-test of the native sort fence on a private render section. It
 * builds generations A, B and C of that section through its CompileEpochBarrier. It queues index
 * uploads from sort tasks that captured older geometry, runs them late through the dispatcher's
 * real upload path, and reads the GPU element buffer back to prove stale sorts leave published B
 * bytes untouched while a current C sort writes its indices. A thread-local table counts how many
 * times each owned index result is closed. GL bindings are saved first and restored at the end,
 * and two further validations run before the test is marked done.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class NativeCompileFenceValidation {
    /**
     * Per-thread close counters for index results, keyed by identity. Only results put in the
     * table beforehand are counted; it is set only while verify runs on this thread.
     */
    private static final ThreadLocal<IdentityHashMap<ByteBufferBuilder.Result, Integer>> CLOSES =
            new ThreadLocal<>();
    /**
     * Minimal sort task pinned to one compiled section. It never reports cancellation and always
     * identifies as a native sort fence, so any rejection must come from the epoch stamp, not from
     * cancellation.
     */
    private static final class Sort implements NativeSortFenceTask {
        private SectionRenderDispatcher.RenderSection owner;
        private CompileEpochBarrier.Sort stamp;
        private final SectionRenderDispatcher.CompiledSection compiled;
        /**
         * The stamp comes from epochs.sort(this, compiled, position) at construction time, so it
         * reflects the barrier's generation when the task is created, not when its upload later
         * runs.
         */
        Sort(SectionRenderDispatcher.RenderSection owner, CompileEpochBarrier epochs,
          SectionRenderDispatcher.CompiledSection compiled, long position) {
            this.compiled = compiled;
            stellarAscent$sortFence(owner, epochs.sort(this, compiled, position));
        }
        @Override public boolean stellarAscent$cancelled() { return false; }
        @Override public boolean stellarAscent$nativeSortFence() { return true; }
        @Override public SectionRenderDispatcher.RenderSection stellarAscent$sortOwner() { return owner; }
        @Override public CompileEpochBarrier.Sort stellarAscent$sortStamp() { return stamp; }
        @Override public SectionRenderDispatcher.CompiledSection stellarAscent$sortCompiled() {
            return compiled;
        }
        @Override public void stellarAscent$sortFence(SectionRenderDispatcher.RenderSection owner,
                                                      CompileEpochBarrier.Sort stamp) {
            this.owner = owner;
            this.stamp = stamp;
        }
    }

    private static boolean verified;

    /**
     * Increments the count only for a result already in this thread's table; calls on other
     * threads, or for unregistered results, do nothing. The test later requires each registered
     * result to reach exactly 1.
     */
    public static void closed(ByteBufferBuilder.Result result) {
        var counts = CLOSES.get();
        if (counts != null && counts.containsKey(result)) {
            counts.put(result, counts.get(result) + 1);
        }
    }

    /**
     * Returns at once unless the prototype flag is on and the test has not yet passed. Any failed
     * check throws IllegalStateException, which leaves verified false, so a later call runs the
     * whole test again.
     */
    static void verify() {
        if (!NativeCompileSource.PROTOTYPE || verified) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        ClientSubLevel sub = ClientHugeWorld.body();
        if (!(sub != null && sub.getRenderData() instanceof VanillaChunkedSubLevelRenderData render)) {
            throw new IllegalStateException("No native dispatcher for prototype oracle");
        }
        SectionRenderDispatcher dispatcher = ((NativeHandoffRenderAccess) render)
                .stellarAscent$dispatcher();
        // The element-array binding is part of VAO state, so it is queried only when a VAO is
        // bound. The finally block restores it under the same condition.
        int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING), array =
                GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING), element =
                vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        // The section is built by hand and not registered with any owner, so
        // NativeCompileSource.owner returns null for it. fixtureExecutor requires exactly that.
        var section = new SectionRenderDispatcher.RenderSection(
                dispatcher, -1, 0, 64, 0);
        var queue = new ArrayDeque<Runnable>();
        var closes = new IdentityHashMap<ByteBufferBuilder.Result, Integer>();
        // Each of the three index results is added to closes with count 0 before it is queued, so
        // closed() counts its releases.
        CLOSES.set(closes);
        // One builder supplies every index result. Each indices call reserves and builds from it,
        // and the results are closed separately from it.
        try (ByteBufferBuilder source = new ByteBufferBuilder(128)) {
            var epochs = ((NativeCompileSectionFence) section).stellarAscent$compileEpochs();
            long position = SectionPos.asLong(section.getOrigin());
            var compiledA = new SectionRenderDispatcher.CompiledSection();
            var compiledB = new SectionRenderDispatcher.CompiledSection();
            var compiledC = new SectionRenderDispatcher.CompiledSection();
            // Generation A is registered and published with compiledA. It then gets marker-0
            // vertices and FORWARD indices uploaded directly, which is the baseline the stale
            // sorts start from.
            var buildA = epochs.register(position);
            section.compiled.set(compiledA);
            check(epochs.published(buildA, compiledA, position),
                    "Private initial publication rejected");
            VertexBuffer buffer = section.getBuffer(RenderType.translucent());
            vertices(buffer, (byte) 0);
            directIndices(buffer, source, FORWARD);

            var oldSort = new Sort(
                    section, epochs, compiledA, position);
            var oldIndices = indices(source, FORWARD);
            closes.put(oldIndices, 0);
            // The upload is not run here. The fixture executor is queue::add, so the runnable
            // waits in the deque until the test pulls it out.
            var oldFuture = queue(dispatcher, section, buffer, oldSort, oldIndices, queue);

            // Registering B advances the generation while compiledA is still current. Both
            // A-stamped sorts are therefore stale by the time their uploads run.
            var buildB = epochs.register(position);
            var duringSort = new Sort(
                    section, epochs, compiledA, position);
            var duringIndices = indices(source, FORWARD);
            closes.put(duringIndices, 0);
            var duringFuture = queue(dispatcher, section, buffer, duringSort, duringIndices, queue);
            // B's geometry differs from A's in both the marker byte (67) and the index order
            // (REVERSE). The snapshot b then records the exact B index bytes on the GPU.
            vertices(buffer, (byte) 67);
            directIndices(buffer, source, REVERSE);
            byte[] b = readGpu(buffer);
            Vec3 camera = new Vec3(1.0, 2.0, 3.0);
            ((NativeTransparency) section).stellarAscent$sortFrom(camera);
            // The deque keeps queue order. The first runnable is the old A upload and is held back
            // for later; the second is the during-B upload, which runs now.
            Runnable lateA = queue.remove();
            queue.remove().run();
            check(duringFuture.isDone() && !duringFuture.isCompletedExceptionally(),
                    "Rejected mid-build sort left its original future incomplete");
            check(Arrays.equals(b, readGpu(buffer)),
                    "Sort captured during B overwrote B vertices' index topology");
            // After the rejected sort, sortFrom with the same camera must return true again.
            check(((NativeTransparency) section).stellarAscent$sortFrom(camera),
                    "Rejected sort did not invalidate its camera retry receipt");

            // Clearing the dirty flag happens after B was registered. Even though B is then
            // published, fresh must still report false, because the dirty mark is newer than B's
            // registration.
            section.setDirty(false);
            section.compiled.set(compiledB);
            check(epochs.published(buildB, compiledB, position),
                    "Private B publication rejected");
            check(!NativeCompileFreshness.fresh(section),
                    "Actual setDirty HEAD allowed a pre-dirty B publication to acknowledge readiness");
            // The held A upload runs only after B is published. It must still complete its future
            // and leave the b bytes unchanged.
            lateA.run();
            check(oldFuture.isDone() && !oldFuture.isCompletedExceptionally(),
                    "Obsolete A sort left its original future incomplete");
            check(Arrays.equals(b, readGpu(buffer)), "Late A sort overwrote published B indices");

            // C is registered after the dirty change, so publishing it must make the section
            // fresh. A sort stamped with compiledC is then the only one allowed to write.
            var buildC = epochs.register(position);
            section.compiled.set(compiledC);
            check(epochs.published(buildC, compiledC, position)
                    && NativeCompileFreshness.fresh(section),
                    "Fresh C publication did not release dirty barrier");
            var currentSort = new Sort(
                    section, epochs, compiledC, position);
            var currentIndices = indices(source, FORWARD);
            closes.put(currentIndices, 0);
            var currentFuture = queue(dispatcher, section, buffer, currentSort,
                    currentIndices, queue);
            queue.remove().run();
            check(currentFuture.isDone() && !currentFuture.isCompletedExceptionally(),
                    "Current sort did not complete its actual future");
            // Success is judged by the GPU bytes: the C sort uploaded FORWARD, so the buffer must
            // now match bytes(FORWARD) exactly and no longer the REVERSE bytes of B.
            check(Arrays.equals(bytes(FORWARD), readGpu(buffer)),
                    "Current sort failed to write exact original indices");
            // Three results were registered: A, during-B and C. Each must be closed exactly once,
            // whether its upload was rejected or accepted.
            check(closes.size() == 3
                    && closes.values().stream().allMatch(count -> count == 1),
                    "Owned index results were not closed exactly once: " + closes.values());
            check(NativeCompileUploadContext.INDEX.current() == null,
                    "Index context leaked after actual upload runnables");
            StellarAscent.LOGGER.info("NATIVE COMPILE INDEX FENCE PARITY PASSED: actual dispatcher "
                    + "AsyncRuns reject late A and during-B old-geometry sorts, preserve exact B GPU bytes, "
                    + "complete all futures and close three owned results exactly once; current C sort resumes, "
                    + "actual dirty HEAD blocks stale B readiness; private section only");
        } finally {
            // Cleanup runs even when a check throws. It drops the close table, frees the private
            // section's buffers, and restores the VAO, array and element bindings captured at the
            // start.
            CLOSES.remove();
            section.releaseBuffers();
            VertexBuffer.unbind();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            if (vao != 0) {
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            }
        }
        // The dependent validations run only after this test passes, and only after all of them
        // return is verified set.
        NativeActualSortValidation.verify();
        NativeActualRebuildValidation.verify();
        verified = true;
    }

    /**
     * Sends the real dispatcher.uploadSectionIndexBuffer call through the fixture executor. The
     * task is set in the INDEX context while the upload call is made. The returned future
     * completes only when the queued runnable is run.
     */
    private static CompletableFuture<Void> queue(SectionRenderDispatcher dispatcher,
                                                 SectionRenderDispatcher.RenderSection section, VertexBuffer buffer,
                                                 Sort task,
                                                 ByteBufferBuilder.Result indices, ArrayDeque<Runnable> queue) {
        return NativeCompileUploadContext.fixtureExecutor(
                section, indices, buffer, queue::add, () -> NativeCompileUploadContext.INDEX.with(task,
                        () -> dispatcher.uploadSectionIndexBuffer(indices, buffer)));
    }

    /**
     * Uploads 8 zeroed BLOCK vertices, with the marker in the first byte, as two quads needing 12
     * short indices. Different markers make A and B vertex uploads tell apart.
     */
    private static void vertices(VertexBuffer buffer, byte marker) {
        try (ByteBufferBuilder builder = new ByteBufferBuilder(256)) {
            long position = builder.reserve(8 * DefaultVertexFormat.BLOCK.getVertexSize());
            MemoryUtil.memSet(position, 0, 8L * DefaultVertexFormat.BLOCK.getVertexSize());
            MemoryUtil.memPutByte(position, marker);
            buffer.bind();
            buffer.upload(new MeshData(builder.build(), new MeshData.DrawState(
                    DefaultVertexFormat.BLOCK, 8, 12, VertexFormat.Mode.QUADS,
                    VertexFormat.IndexType.SHORT)));
        }
    }

    /**
     * Writes each topology entry as a native-order 16-bit index into builder memory. For example,
     * 12 entries reserve 24 bytes. The built result is owned by the caller, who must close it.
     */
    private static com.mojang.blaze3d.vertex.ByteBufferBuilder.Result indices(
            ByteBufferBuilder builder, int[] topology) {
        ByteBuffer output = MemoryUtil.memByteBuffer(builder.reserve(topology.length * 2),
                        topology.length * 2)
                .order(ByteOrder.nativeOrder());
        for (int index : topology) {
            output.putShort((short) index);
        }
        return builder.build();
    }

    /**
     * Uploads indices straight into the bound buffer, bypassing the dispatcher and the sort fence.
     * This is how the test sets up A's and B's baseline GPU contents.
     */
    private static void directIndices(VertexBuffer buffer, ByteBufferBuilder builder, int[] topology) {
        buffer.bind();
        buffer.uploadIndexBuffer(indices(builder, topology));
    }

    /**
     * Produces the same native-order short layout as indices, but on the heap, so it can be
     * compared with GPU readback.
     */
    private static byte[] bytes(int[] topology) {
        ByteBuffer output = ByteBuffer.allocate(topology.length * 2)
                .order(ByteOrder.nativeOrder());
        for (int index : topology) {
            output.putShort((short) index);
        }
        return output.array();
    }

    /**
     * Both lists hold the same two quads in swapped order, so their 24-byte images differ; FORWARD
     * starts with index 0 and REVERSE with 4.
     */
    private static final int[] FORWARD = {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4};
    private static final int[] REVERSE = {4, 5, 6, 6, 7, 4, 0, 1, 2, 2, 3, 0};

    /**
     * Reads the first 24 bytes of the bound element buffer, which is the 12 short indices the test
     * uploads.
     */
    private static byte[] readGpu(VertexBuffer buffer) {
        buffer.bind();
        ByteBuffer output = ByteBuffer.allocateDirect(24);
        GL15.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, 0, output);
        byte[] result = new byte[24];
        output.get(result);
        return result;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    private NativeCompileFenceValidation() {
    }
}
