/*
 * Streams a mesh's vertex bytes, and optionally a separate index block, into a VertexBuffer across
 * several render-thread calls, so a large upload can be spread over frames. Each pump first
 * reserves a slot under a class-wide limit of 32 transfers and 128 MiB, and allocates the GPU
 * storage once. It then repeatedly asks the upload state and frame budget how many bytes to send,
 * copies that slice into one shared 256 KiB native scratch buffer and writes it with
 * glBufferSubData. GL bindings and BufferUploader's cached buffer are snapshotted and restored
 * around every pump and close, and time spent is charged to the frame budget outside validation
 * fixtures. takeGpu hands the buffer to the caller, while close or any failure deletes it and
 * returns the reservation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class StagedVertexUpload implements AutoCloseable {
    /**
     * A single transfer may total at most 64 MiB, and at most 32 transfers may hold reservations
     * at once.
     */
    private static final int MAX_TRANSFER_BYTES = 64 * 1024 * 1024, MAX_TRANSFERS = 32;
    private static final long MAX_RETAINED_BYTES = 128L * 1024L * 1024L;
    private static final StagedUploadBudget BUDGET = new StagedUploadBudget();
    /**
     * Resolved in the static initializer, so a missing field fails class loading rather than the
     * first pump.
     */
    private static final Field IMMEDIATE = immediateField();
    /**
     * One native staging buffer is shared by every instance; it is allocated lazily by the first
     * initialize and freed only by releaseSharedScratch.
     */
    private static ByteBuffer scratch;
    /**
     * Sum of all live reservations, guarded by the class lock in reserve and release.
     */
    private static long retainedBytes;
    private static int retainedTransfers;
    /**
     * Worst single-call durations, kept only so report can log them.
     */
    private static long maximumAllocationNanos, maximumStagingNanos, maximumUploadNanos, maximumBindingNanos;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final VertexFormat.IndexType indexType;
    private final int logicalVertices;
    private final int indexCount;
    private final StagedUploadState state;
    private final StagedUploadLayout layout;
    private byte[] payload;
    private byte[] indexPayload;

    /**
     * -1 means no slot is held; otherwise it is the byte count this transfer added to
     * retainedBytes.
     */
    private long reservation = -1; private VertexBuffer gpu;
    private Runnable validationFailure;
    private boolean fixtureTransfer;

    public StagedVertexUpload(VertexFormat format, VertexFormat.Mode mode,
            VertexFormat.IndexType type, int logicalVertices, int indexCount, byte[] payload, int capacityBytes) {
        // Convenience form with no index block; the whole payload array counts as live vertex
        // bytes.
        this(format, mode, type, logicalVertices, indexCount, payload, Objects.requireNonNull(payload).length,
                capacityBytes, null, 0, 0);
    }

    public StagedVertexUpload(VertexFormat format, VertexFormat.Mode mode,
            VertexFormat.IndexType type, int logicalVertices, int indexCount, byte[] vertices,
            int vertexBytes, int vertexCapacity, byte[] indices, int indexBytes, int indexCapacity) {
        this.format = Objects.requireNonNull(format);
        this.mode = Objects.requireNonNull(mode);
        indexType = Objects.requireNonNull(type);
        Objects.requireNonNull(vertices);
        // The layout splits the transfer into the vertex region followed by the optional index
        // region, each with live bytes and a larger zero-filled capacity.
        layout = new StagedUploadLayout(vertices.length, vertexBytes, vertexCapacity,
                indices == null ? 0 : indices.length, indexBytes, indexCapacity);
        // The long multiply avoids int overflow; for example, 1000 vertices of 32 bytes need a
        // vertexCapacity of at least 32000.
        if (logicalVertices < 0 || indexCount < 0 || layout.total() > MAX_TRANSFER_BYTES
                || vertexCapacity < (long) logicalVertices * format.getVertexSize())
            throw new IllegalArgumentException("Invalid or excessive staged VBO capacity");
        // A separate index block is only accepted when the draw state carries a zero index count
        // and INT type.
        if (indexCapacity != 0 && (indexCount != 0 || type != VertexFormat.IndexType.INT))
            throw new IllegalArgumentException("Private staged indices require zero sequential count and INT metadata");
        state = new StagedUploadState(layout.live(), layout.total());
        this.payload = vertices; indexPayload = indices;
        this.logicalVertices = logicalVertices; this.indexCount = indexCount;
    }
    public int uploadedBytes() { return state.uploaded(); }
    public int totalBytes() { return state.total(); }
    public boolean complete() { return state.complete(); }
    public boolean pump() {
        RenderSystem.assertOnRenderThread();
        state.requireOpen();
        BUDGET.frame(StellarRenderClock.frameId());
        // Before allocation, a frame with no budget left returns false without reserving a slot or
        // touching GL; Math.max keeps a zero-byte transfer from asking for a zero allowance.
        if (!state.initialized() && BUDGET.allowance(Math.max(1, state.total())) == 0) return false;
        return pumpInternal(0);
    }

    public boolean pumpForValidation(int maximumBytes) {
        fixture();
        // The upper bound equals the scratch buffer size, so a fixture slice can never exceed it.
        if (maximumBytes <= 0 || maximumBytes > 256 * 1024)
            throw new IllegalArgumentException("Fixture chunk must be 1..256KiB");
        // Marks the transfer so close later skips charging the production budget.
        state.requireOpen(); fixtureTransfer = true;
        return pumpInternal(maximumBytes);
    }

    private boolean pumpInternal(int fixtureBytes) {
        if (state.complete()) return true;
        // Production mode is passed only when no fixture chunk was requested, so binding time is
        // charged to the budget only then.
        try (Bindings bindings = new Bindings(fixtureBytes == 0)) {
            if (!state.initialized()) {
                // With the class-wide limit reached, the call returns false and the caller retries
                // later; Bindings still restores state.
                if (!reserve()) return false;
                long start = System.nanoTime(), mark = RenderWorkMeter.start();
                try { initialize(); }
                finally {
                    long elapsed = System.nanoTime() - start;
                    maximumAllocationNanos = Math.max(maximumAllocationNanos, elapsed);
                    if (fixtureBytes == 0) BUDGET.charge(elapsed);
                    RenderWorkMeter.end("Staged vertex allocation", mark);
                }
            }
            int remaining = fixtureBytes;
            while (!state.complete()) {
                // In production the allowance is sized to the bytes still missing; in fixture mode
                // the remaining chunk bytes cap the step instead.
                int beforeStage = state.next(fixtureBytes == 0 ? BUDGET.allowance(state.total() - state.uploaded()) : remaining);
                StagedUploadLayout.Slice slice = layout.slice(state.uploaded(), beforeStage);
                int amount = slice.bytes();
                // A zero-byte slice means nothing more fits this call, so the loop stops with the
                // transfer still incomplete.
                if (amount == 0) break;
                long start = System.nanoTime(), mark = RenderWorkMeter.start();
                try { stage(slice); }
                finally {
                    long elapsed = System.nanoTime() - start;
                    maximumStagingNanos = Math.max(maximumStagingNanos, elapsed);
                    if (fixtureBytes == 0) BUDGET.charge(elapsed);
                    RenderWorkMeter.end("Staged vertex staging", mark);
                }
                start = System.nanoTime(); mark = RenderWorkMeter.start();
                try {
                    // The validation hook is cleared before it runs, so it fires once even if it
                    // throws into the failure path below.
                    if (validationFailure != null) { Runnable failure = validationFailure; validationFailure = null; failure.run(); }
                    int target = slice.indices() ? GL15.GL_ELEMENT_ARRAY_BUFFER : GL15.GL_ARRAY_BUFFER;
                    // The element-array binding is part of VAO state, so the mesh's own VAO is
                    // bound first; otherwise the index buffer would be attached to whatever VAO
                    // was current.
                    if (slice.indices()) { gpu.bind(); GlStateManager._glBindBuffer(target, ((NativeMeshBytes) gpu).stellarAscent$indexBufferId()); }
                    else GlStateManager._glBindBuffer(target, ((NativeMeshBytes) gpu).stellarAscent$vertexBufferId());
                    // glBufferSubData sends scratch from position to limit, which stage left at 0
                    // and the slice size.
                    GL15.glBufferSubData(target, slice.offset(), scratch);
                } finally {
                    long elapsed = System.nanoTime() - start;
                    maximumUploadNanos = Math.max(maximumUploadNanos, elapsed);
                    if (fixtureBytes == 0) BUDGET.charge(elapsed);
                    RenderWorkMeter.end("Staged vertex upload", mark);
                }
                // Progress is committed only after the GL write returns, so a throw leaves the
                // slice counted as not uploaded.
                state.commit(amount); if (fixtureBytes == 0) BUDGET.commit(amount); else remaining -= amount;
                RenderWorkMeter.count("Staged upload chunks", 1);
                RenderWorkMeter.count("Staged upload bytes", amount);
            }
            return state.complete();
        } catch (RuntimeException | Error failure) {
            // Any failure tears the transfer down; an error during cleanup is attached to the
            // original rather than replacing it.
            try { close(); } catch (RuntimeException | Error cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    private void initialize() {
        // Allocated once and reused by later transfers until releaseSharedScratch frees it.
        if (scratch == null) scratch = MemoryUtil.memAlloc(256 * 1024);
        gpu = new VertexBuffer(VertexBuffer.Usage.STATIC); gpu.bind();
        // Seed the buffer with one zeroed vertex so it gets its draw state, then resize the storage to the full capacity.
        int bytes = Math.max(1, format.getVertexSize());
        try (ByteBufferBuilder storage = new ByteBufferBuilder(bytes)) {
            MemoryUtil.memSet(storage.reserve(bytes), 0, bytes);
            // The flag is forced on only for this upload and put back afterwards, even if upload
            // throws.
            boolean previous = NativeTerrainBatches.uploadingBatch; NativeTerrainBatches.uploadingBatch = true;
            try { gpu.upload(new MeshData(storage.build(), new MeshData.DrawState(format, logicalVertices, indexCount, mode, indexType))); }
            finally { NativeTerrainBatches.uploadingBatch = previous; }
        }
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) gpu).stellarAscent$vertexBufferId());
        // Passing a size without data reallocates the seeded buffer as uninitialised storage of
        // the full capacity, later filled slice by slice.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, layout.vertexCapacity(), GL15.GL_STATIC_DRAW);
        if (GL15.glGetBufferParameteri(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) != layout.vertexCapacity())
            throw new IllegalStateException("Driver did not reserve the exact staged VBO capacity");
        if (layout.indexCapacity() != 0) {
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ((NativeMeshBytes) gpu).stellarAscent$indexBufferId());
            // gpu.bind above left the mesh VAO bound, so this element buffer becomes the VAO's
            // index binding.
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, layout.indexCapacity(), GL15.GL_DYNAMIC_DRAW);
            if (GL15.glGetBufferParameteri(GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) != layout.indexCapacity())
                throw new IllegalStateException("Driver did not reserve the exact staged EBO capacity");
        }
        state.initialize(); RenderWorkMeter.count("Staged upload allocations", 1);
    }

    private void stage(StagedUploadLayout.Slice slice) {
        // The copy lands at the start of scratch; slice.offset is read both here as the source
        // position and by the caller as the GPU destination.
        scratch.clear().limit(slice.bytes()); long address = MemoryUtil.memAddress(scratch);
        if (slice.copied() != 0)
            scratch.put(slice.indices() ? indexPayload : payload, slice.offset(), slice.copied());
        // Bytes past the live payload, such as padding up to capacity, are zero-filled straight in
        // native memory.
        if (slice.copied() < slice.bytes())
            MemoryUtil.memSet(address + slice.copied(), 0, slice.bytes() - slice.copied());
        // put advanced the position, so it is rewound; without this glBufferSubData would send
        // nothing.
        scratch.position(0).limit(slice.bytes());
    }

    public VertexBuffer takeGpu() {
        // Nulling gpu before release hands ownership to the caller, so this object never deletes
        // the buffer afterwards.
        RenderSystem.assertOnRenderThread(); state.detach(); VertexBuffer result = gpu; gpu = null;
        release(); return result;
    }

    @Override public void close() {
        // Repeated closes, including one after takeGpu or after the failure path, do nothing.
        if (state.closed()) return;
        // Deleting the buffer can change GL bindings, so they are snapshotted and restored around
        // it.
        if (gpu != null) { RenderSystem.assertOnRenderThread(); try (Bindings ignored = new Bindings(!fixtureTransfer)) { gpu.close(); } finally { gpu = null; state.close(); release(); } }
        else { state.close(); release(); }
    }

    private void release() {
        // Dropping the arrays lets the staged data be collected even while the object stays
        // referenced.
        payload = null; indexPayload = null;
        validationFailure = null;
        synchronized (StagedVertexUpload.class) {
            if (reservation >= 0) { retainedTransfers--; retainedBytes -= reservation; reservation = -1; }
        }
    }

    private boolean reserve() {
        synchronized (StagedVertexUpload.class) {
            // Repeat calls after a successful reserve succeed without counting the transfer twice.
            if (reservation >= 0) return true;
            long requested = state.total();
            // For example, with 100 MiB already retained, a 40 MiB request exceeds the remaining
            // 28 MiB and is refused.
            if (retainedTransfers == MAX_TRANSFERS || requested > MAX_RETAINED_BYTES - retainedBytes) return false;
            retainedTransfers++; retainedBytes += requested; reservation = requested; return true;
        }
    }

    static void releaseSharedScratch() {
        RenderSystem.assertOnRenderThread();
        // Refused while any transfer holds a reservation; after freeing, the next initialize
        // allocates a fresh buffer.
        if (retainedTransfers != 0) throw new IllegalStateException("Cannot free scratch during an owned transfer");
        if (scratch != null) { MemoryUtil.memFree(scratch); scratch = null; }
    }

    static long retainedBytesForValidation() { fixture(); return retainedBytes; }
    int pendingBufferForValidation() { fixture(); return gpu == null ? 0 : ((NativeMeshBytes) gpu).stellarAscent$vertexBufferId(); }
    int pendingIndexBufferForValidation() { fixture(); return gpu == null ? 0 : ((NativeMeshBytes) gpu).stellarAscent$indexBufferId(); }
    void failNextUploadForValidation(Runnable failure) { fixture(); validationFailure = Objects.requireNonNull(failure); }

    static void report() { StellarAscent.LOGGER.info(
            "STAGED UPLOAD MAXIMUM CALL NANOS: allocation={} staging={} upload={} binding state={}",
            maximumAllocationNanos, maximumStagingNanos, maximumUploadNanos, maximumBindingNanos); }

    private static void fixture() {
        RenderSystem.assertOnRenderThread();
        // Validation helpers run only when the system property is set and GPU frame timing is not
        // measuring.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") || GpuFrameTimings.measuring())
            throw new IllegalStateException("Unmeasured disposable GPU fixture only");
    }
    private static Field immediateField() {
        try { Field field = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
            field.setAccessible(true); return field; }
        catch (ReflectiveOperationException failure) { throw new ExceptionInInitializerError(failure); }
        }

    // Snapshots the bound VAO, buffers and BufferUploader's immediate buffer cache, restoring them on close.
    private static final class Bindings implements AutoCloseable {
        private final int vao, array, element; private final Object immediate;
        private final boolean production;
        Bindings(boolean production) {
            this.production = production;
            long start = System.nanoTime(), mark = RenderWorkMeter.start();
            try {
                vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
                array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
                // The element binding is read and restored only when a VAO is bound, matching
                // close.
                element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
                immediate = IMMEDIATE.get(null);
            } catch (IllegalAccessException failure) { throw new IllegalStateException("Cannot retain immediate VBO cache", failure); }
            finally { record(start, mark, production); }
        }
        @Override public void close() {
            long start = System.nanoTime(), mark = RenderWorkMeter.start();
            try { GlStateManager._glBindVertexArray(vao); GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
                if (vao != 0) GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
                // Puts back BufferUploader's cached buffer, undoing whatever the binds and uploads
                // inside this scope did to it.
                IMMEDIATE.set(null, immediate); }
            catch (IllegalAccessException failure) { throw new IllegalStateException("Cannot restore immediate VBO cache", failure); }
            finally { record(start, mark, production); }
        }
        private static void record(long start, long mark, boolean production) {
            long elapsed = System.nanoTime() - start;
            maximumBindingNanos = Math.max(maximumBindingNanos, elapsed);
            if (production) {
                // Moving the budget to the current frame first makes binding time land in the
                // right frame, including during close.
                BUDGET.frame(StellarRenderClock.frameId());
                BUDGET.charge(elapsed);
            }
            RenderWorkMeter.end("Staged vertex binding state", mark);
        }
    }
}
