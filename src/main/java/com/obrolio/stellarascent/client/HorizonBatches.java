/*
 * Groups horizon tile meshes by tile size into one vertex buffer per size, with positions made
 * relative to the 8192-grid anchor of the view point, and draws each group's visible tiles with a
 * single multi-draw call. `changed` marks a size dirty; `update` first patches dirty sizes in
 * place where their batch still sits on the current anchor, then starts at most one rebuild,
 * packed on a background worker and uploaded in stages or whole, or packed synchronously. `draw`
 * routes visible tiles through cached routes invalidated by `bindingEpoch`, which is bumped on
 * every change to a batch or its spans, and returns tiles with no matching span for individual
 * drawing. The validate methods drive patching, staged uploads and routing against the live GPU
 * buffers, then restore the tracked map and the dirty and patch-only sets.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.FaceScenePlane;
import com.obrolio.stellarascent.world.huge.HorizonPlan;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Coalesces horizon tile meshes of equal size into shared vertex buffers anchored to an 8192-block
 * grid. Changed tiles are patched in place when their span allows it; otherwise the group is rebuilt.
 */
final class HorizonBatches implements AutoCloseable {
    /**
     * Feature switches read once from system properties; the first three default to on, while the
     * sequential-index reference mode is off unless its property is set to true.
     */
    private static final boolean ASYNC = Boolean.parseBoolean(System.getProperty("stellarascent.asyncHorizonBatches", "true"));
    private static final boolean PATCHES = Boolean.parseBoolean(System.getProperty("stellarascent.horizonBatchPatches", "true"));
    private static final boolean STAGED = Boolean.parseBoolean(System.getProperty("stellarascent.stagedHorizonUploads", "true"));
    private static final boolean REFERENCE_SEQUENTIAL_INDICES =
            Boolean.getBoolean("stellarascent.referenceHorizonSequentialIndices");
    /**
     * Draw-phase timing is recorded only when both the validation and performance properties are
     * true; otherwise drawMeterStart returns 0.
     */
    private static final boolean DRAW_METER =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.hugeClientPerformance");
    /**
     * Packed sizes above this go to the synchronous path instead of the worker, and the validation
     * fixtures keep their arenas below it.
     */
    private static final int MAX_ASYNC_BYTES = 32 * 1024 * 1024;
    /**
     * Caps the bytes patched per frame, the growth of the patch scratch buffer and the size of a
     * single replaceable span.
     */
    private static final int MAX_PATCH_BYTES = 2 * 1024 * 1024;
    /**
     * Static, so every instance shares one time allowance per frame alongside the byte allowance
     * tracked below.
     */
    private static final FrameWorkBudget PATCH_BUDGET = new FrameWorkBudget(500_000);
    /**
     * Frame id the byte counter belongs to; allowPatch resets the counter whenever the render
     * clock reports a new frame.
     */
    private static long patchFrame = Long.MIN_VALUE;
    private static int framePatchBytes;
    /**
     * Highest per-frame total ever reached; validatePacking fails if it exceeds MAX_PATCH_BYTES.
     */
    private static int peakFramePatchBytes;

    /**
     * A tile's own GPU buffer plus the CPU copy of its vertex bytes, which batches copy and
     * patches re-upload; closing releases only the GPU buffer.
     */
    record Mesh(VertexBuffer gpu, byte[] vertices, int count, HorizonMeshBounds bounds) implements AutoCloseable {
        Mesh(VertexBuffer gpu, byte[] vertices, int count) {
            // Bounds are derived from the raw vertex bytes using the terrain vertex stride, so the
            // array must hold at least count vertices.
            this(gpu, vertices, count, HorizonMeshBounds.of(
                    vertices, count, TerrainLodVertex.FORMAT.getVertexSize()));
        }

        @Override
        public void close() {
            gpu.close();
        }
    }

    /**
     * first is a vertex index inside the batch buffer, not a byte offset; byte offset is first
     * times the vertex stride.
     */
    private record Span(Mesh mesh, int first) {
    }

    /**
     * Reusable draw-range lists for glMultiDrawArrays; draw resets size to 0 each frame but keeps
     * the arrays, so steady frames allocate nothing.
     */
    private static final class Ranges {
        int size;
        int[] first = new int[64];
        int[] counts = new int[64];

        void add(Span span) {
            // Both arrays grow together so each first stays paired with its count; the 65th add
            // grows them from 64 to 128 entries.
            if (size == first.length) {
                first = Arrays.copyOf(first, size * 2);
                counts = Arrays.copyOf(counts, size * 2);
            }
            first[size] = span.first;
            counts[size++] = span.mesh.count;
        }
    }

    /**
     * u and v are the anchor the vertices were made relative to; capacityBytes is the buffer size
     * at build time and patches never change it.
     */
    private record Batch(
            VertexBuffer gpu,
            long u,
            long v,
            Map<HorizonPlan.Tile, Span> spans,
            Ranges ranges,
            int capacityBytes) {
    }

    private record RoutedSpan(Batch batch, Span span) {
    }

    /**
     * One batch per tile size, keyed by the size value.
     */
    private final Map<Integer, Batch> batches = new Int2ObjectOpenHashMap<>();
    /**
     * Caches tile-to-span routes between frames; the epoch passed to prepare decides when cached
     * bindings must be resolved again.
     */
    private final OrderedSourceRoutes<HorizonPlan.Tile, Mesh, RoutedSpan> routing = new OrderedSourceRoutes<>();
    /**
     * Bound once so draw does not create a new method reference every frame.
     */
    private final BiFunction<HorizonPlan.Tile, Mesh, RoutedSpan> resolveRoute = this::resolveRoute;
    /**
     * Incremented on every install, removal or span change so retained routes cannot point at a
     * stale span.
     */
    private long bindingEpoch;

    /**
     * A tile binds only when its batch span holds the very same Mesh instance as the source; a
     * replaced mesh gets null and is drawn individually until a patch or rebuild covers it.
     */
    private RoutedSpan resolveRoute(HorizonPlan.Tile tile, Mesh source) {
        Batch batch = batches.get(tile.size());
        Span span = batch == null ? null : batch.spans.get(tile);
        return span != null && span.mesh == source ? new RoutedSpan(batch, span) : null;
    }
    /**
     * Sizes awaiting patch or rebuild in the order first marked; nextRebuildSize takes the
     * earliest eligible one, and re-marking a size keeps its place.
     */
    private final LinkedHashSet<Integer> dirty = new LinkedHashSet<>();
    /**
     * Sizes whose changes all fit their spans but were held back by the frame budget; rebuilt each
     * refreshPatches pass so rebuild selection skips them.
     */
    private final HashSet<Integer> patchOnly = new HashSet<>();
    /**
     * Native scratch for patch uploads, grown on demand and freed in close.
     */
    private ByteBuffer patchStorage;
    /**
     * System.nanoTime before which no new rebuild may start; each started rebuild pushes it 100 ms
     * ahead.
     */
    private long nextBuild;
    /**
     * Reused across frames and returned from draw, so callers must read it before the next draw.
     */
    private final ArrayList<HorizonPlan.Tile> fallback = new ArrayList<>();

    private record Source(HorizonPlan.Tile tile, Mesh mesh) {
    }

    /**
     * Describes the build the worker is packing; sources are in the same order as the packed
     * parts, so packed.first()[i] belongs to sources[i].
     */
    private record Pending(int size, long u, long v, List<Source> sources) {
    }

    /**
     * A packed result being copied to the GPU in steps; closing it releases the upload when it is
     * abandoned or done.
     */
    private record Transfer(
            Pending request, HorizonBatchPacking.Packed packed, StagedVertexUpload upload)
            implements AutoCloseable {
        @Override
        public void close() {
            upload.close();
        }
    }

    /**
     * Runs at most one pack at a time here, since updateAsync submits only when none is pending;
     * pending describes it.
     */
    private final AsyncEphemeris<HorizonBatchPacking.Packed> builds = new AsyncEphemeris<>();
    private Pending pending;
    private Transfer transfer;
    /**
     * Counters reported only by the validation log lines.
     */
    private long asyncBuilds;
    private long asyncBytes;
    private long patches;
    private long patchBytes;
    private long redundantBuilds;
    private long stagedBuilds;
    private long stagedBytes;
    private long abortedTransfers;

    /**
     * Only records the size; the work happens in the next update.
     */
    void changed(HorizonPlan.Tile tile) {
        dirty.add(tile.size());
    }

    static long drawMeterStart() {
        return DRAW_METER ? RenderWorkMeter.start() : 0L;
    }


    /**
     * Patches run before the rebuild choice so patchOnly reflects this frame's deferrals when
     * nextRebuildSize skips them.
     */
    void update(Map<HorizonPlan.Tile, Mesh> tracked, double u, double v) {
        long started = RenderWorkMeter.start();
        try {
            if (PATCHES) {
                refreshPatches(tracked, u, v, false);
            }
            if (ASYNC) {
                updateAsync(tracked, u, v);
            } else {
                updateSynchronous(tracked, u, v);
            }
        } finally {
            RenderWorkMeter.end("Horizon batch update", started);
        }
    }

    /**
     * Floors to a whole coordinate, then to the multiple of 8192 at or below it; -1.5 gives -2,
     * floorDiv(-2, 8192) is -1, so -8192, while 8191.9 gives 0 and 8192.0 gives 8192.
     */
    private static long anchor(double value) {
        return Math.floorDiv((long) Math.floor(value), 8192) * 8192L;
    }

    /** Charges a patch against the shared per-frame byte and time budget; false if it does not fit. */
    private static boolean allowPatch(int bytes) {
        long frame = StellarRenderClock.frameId();
        if (frame != patchFrame) {
            patchFrame = frame;
            framePatchBytes = 0;
        }
        // Written as a subtraction so the sum cannot overflow; with 1.5 MiB already used, a 600
        // KiB patch is refused and waits for a later frame.
        if (bytes > MAX_PATCH_BYTES - framePatchBytes
                || !PATCH_BUDGET.allow(frame, System.nanoTime())) {
            return false;
        }
        framePatchBytes += bytes;
        peakFramePatchBytes = Math.max(peakFramePatchBytes, framePatchBytes);
        return true;
    }

    /**
     * Brings dirty sizes up to date in place where possible; bypassBudget is true only for the
     * validation fixtures, which must not depend on frame timing.
     */
    private void refreshPatches(
            Map<HorizonPlan.Tile, Mesh> tracked,
            double u,
            double v,
            boolean bypassBudget) {
        // Cleared so only deferrals from this pass keep a size out of rebuild selection.
        patchOnly.clear();
        long anchorU = anchor(u);
        long anchorV = anchor(v);
        var sizes = dirty.iterator();
        while (sizes.hasNext()) {
            int size = sizes.next();
            Batch batch = batches.get(size);
            if (batch == null) continue;
            // Spans of tiles no longer tracked are dropped even for off-anchor batches, leaving
            // holes in the buffer, and routes must re-resolve.
            if (batch.spans.keySet().removeIf(tile -> !tracked.containsKey(tile))) {
                bindingEpoch++;
            }
            // A batch built around another anchor has positions relative to that anchor, so it
            // cannot be patched; the size stays dirty for a rebuild.
            if (batch.u != anchorU || batch.v != anchorV) continue;

            // current stays true only if every tracked tile of this size ends up matching its
            // span; rebuild records that some tile cannot be patched at all.
            boolean current = true;
            boolean rebuild = false;
            int count = 0;
            for (var item : tracked.entrySet()) {
                if (item.getKey().size() != size) continue;
                count++;
                HorizonPlan.Tile tile = item.getKey();
                Mesh mesh = item.getValue();
                Span span = batch.spans.get(tile);
                // Same Mesh instance already in place, so nothing to upload.
                if (span != null && span.mesh == mesh) continue;

                // Shifts the mesh positions by the tile's offset from the batch anchor, matching
                // how full packs place them.
                HorizonBatchPacking.Part part = HorizonBatchPatch.part(
                        mesh.vertices, mesh.count, tile.u(), tile.v(), batch.u, batch.v);
                // A tile with no span, or a mesh that does not fit its old span under the cap, can
                // only be placed by a full rebuild.
                if (span == null || !HorizonBatchPatch.replaceable(
                        span.mesh.count, part, span.first, batch.capacityBytes,
                        TerrainLodVertex.FORMAT.getVertexSize(), MAX_PATCH_BYTES)) {
                    current = false;
                    rebuild = true;
                } else if (!bypassBudget && !allowPatch(mesh.vertices.length)) {
                    current = false;
                } else {
                    patch(batch, tile, mesh, span, part);
                }
            }
            // No tracked tile of this size remains, so the batch is freed and the size leaves the
            // dirty set.
            if (count == 0) {
                batches.remove(size);
                bindingEpoch++;
                batch.gpu.close();
                sizes.remove();
            } else if (current) {
                sizes.remove();
            } else if (!rebuild) {
                patchOnly.add(size);
            }
        }
    }

    /**
     * Writes the re-based mesh bytes into scratch and overwrites the span's bytes in the existing
     * buffer, so the buffer id and every other span stay as they were.
     */
    private void patch(Batch batch, HorizonPlan.Tile tile, Mesh mesh, Span span,
            HorizonBatchPacking.Part part) {
        long started = RenderWorkMeter.start();
        try {
        int bytes = mesh.vertices.length;
        // Grows by doubling, capped at MAX_PATCH_BYTES, but never below the request; with 4096
        // capacity and a 10000-byte mesh the new size is max(10000, min(cap, 8192)) = 10000.
        if (patchStorage == null || patchStorage.capacity() < bytes) {
            int capacity = Math.max(bytes, patchStorage == null
                    ? 4096 : Math.min(MAX_PATCH_BYTES, patchStorage.capacity() * 2));
            ByteBuffer larger = MemoryUtil.memAlloc(capacity)
                    .order(java.nio.ByteOrder.nativeOrder());
            if (patchStorage != null) MemoryUtil.memFree(patchStorage);
            patchStorage = larger;
        }
        // The limit bounds the write to exactly the mesh bytes, and flip rewinds so
        // glBufferSubData uploads just those bytes.
        patchStorage.clear();
        patchStorage.limit(bytes);
        HorizonBatchPatch.write(part, patchStorage);
        patchStorage.flip();

        // The batch's array buffer id, obtained through NativeMeshBytes, is bound explicitly so
        // the sub-data call targets this batch's vertex storage.
        batch.gpu.bind();
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER,
                ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId());
        try {
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER,
                    (long) span.first * TerrainLodVertex.FORMAT.getVertexSize(), patchStorage);
            // The span keeps its position but now owns the new Mesh, and the epoch bump makes
            // routes re-resolve to it.
            batch.spans.put(tile, new Span(mesh, span.first));
            bindingEpoch++;
            patches++;
            patchBytes += bytes;
            RenderWorkMeter.count("Horizon batch patch bytes", bytes);
        } finally {
            // Both bindings are cleared even if the upload throws, so later GL calls do not write
            // into this batch.
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            VertexBuffer.unbind();
        }
        } finally {
            RenderWorkMeter.end("Horizon batch patch", started);
        }
    }

    /**
     * Returns the earliest dirty size not held back for patches, or -1 when every dirty size is
     * only waiting on the patch budget; with patching off no size is skipped.
     */
    private int nextRebuildSize() {
        for (int size : dirty) {
            if (!PATCHES || !patchOnly.contains(size)) return size;
        }
        return -1;
    }

    /**
     * True only when the batch sits on the given anchor, every tracked tile of this size has a
     * span with the identical Mesh, and there are no extra spans; with no tracked tiles of the
     * size it is false.
     */
    private static boolean current(
            Map<HorizonPlan.Tile, Mesh> tracked,
            int size,
            Batch batch,
            long anchorU,
            long anchorV) {
        if (batch == null || batch.u != anchorU || batch.v != anchorV) return false;
        int count = 0;
        for (var item : tracked.entrySet()) {
            if (item.getKey().size() != size) continue;
            count++;
            Span span = batch.spans.get(item.getKey());
            if (span == null || span.mesh != item.getValue()) return false;
        }
        return count > 0 && count == batch.spans.size();
    }

    private static boolean hasSize(Map<HorizonPlan.Tile, Mesh> tracked, int size) {
        for (HorizonPlan.Tile tile : tracked.keySet()) {
            if (tile.size() == size) return true;
        }
        return false;
    }

    /**
     * With patching on, a finished build is thrown away when its size has no tracked tiles left,
     * in which case the old batch is freed, or when patches already made the batch current; with
     * patching off it never is.
     */
    private boolean obsolete(
            Pending request, Map<HorizonPlan.Tile, Mesh> tracked, double u, double v) {
        if (!PATCHES) return false;
        if (!hasSize(tracked, request.size)) {
            dirty.remove(request.size);
            Batch old = batches.remove(request.size);
            if (old != null) {
                bindingEpoch++;
                old.gpu.close();
            }
        } else if (current(tracked, request.size, batches.get(request.size), anchor(u), anchor(v))) {
            dirty.remove(request.size);
        } else {
            return false;
        }
        // Reached only on the discard paths; counts a full upload that no longer needs to happen.
        redundantBuilds++;
        RenderWorkMeter.count("Horizon obsolete full uploads avoided", 1);
        return true;
    }

    /**
     * Draw state comes from the packed vertex count with triangle mode and int indices, and the
     * whole packed byte array is staged for upload.
     */
    private static Transfer createTransfer(Pending request, HorizonBatchPacking.Packed packed) {
        MeshData.DrawState state = HorizonBatchDrawState.grouped(
                TerrainLodVertex.FORMAT, packed.count(), VertexFormat.Mode.TRIANGLES,
                VertexFormat.IndexType.INT, REFERENCE_SEQUENTIAL_INDICES);
        return new Transfer(request, packed, new StagedVertexUpload(
                state.format(), state.mode(), state.indexType(), state.vertexCount(),
                state.indexCount(), packed.vertices(), packed.vertices().length));
    }

    /**
     * Publishes a finished build as the batch for its size and returns the displaced batch, which
     * callers close only after install returns so a failure leaves the old batch live.
     */
    private Batch install(
            Pending request, HorizonBatchPacking.Packed packed, VertexBuffer gpu,
            Map<HorizonPlan.Tile, Mesh> tracked) {
        HashMap<HorizonPlan.Tile, Span> spans = new HashMap<>();
        for (int i = 0; i < request.sources.size(); i++) {
            Source source = request.sources.get(i);
            // With patching on, sources untracked while the build ran get no span, so a
            // reappearing tile cannot claim bytes from an older mesh.
            if (!PATCHES || tracked.containsKey(source.tile)) {
                spans.put(source.tile, new Span(source.mesh, packed.first()[i]));
            }
        }
        // The buffer size is the packed byte count, which later patches must stay within.
        Batch fresh = new Batch(gpu, request.u, request.v, spans, new Ranges(), packed.vertices().length);
        Batch old = batches.put(request.size, fresh);
        bindingEpoch++;
        asyncBuilds++;
        asyncBytes += packed.vertices().length;
        return old;
    }

    /**
     * Uploads a whole packed result in one call on the calling thread, used when staged uploads
     * are off.
     */
    private void uploadWhole(
            Pending request, HorizonBatchPacking.Packed packed, Map<HorizonPlan.Tile, Mesh> tracked) {
        long started = RenderWorkMeter.start();
            VertexBuffer gpu = null;
            boolean installed = false;
            // The builder's native storage is released when the try ends, after the upload has
            // consumed it.
            try (ByteBufferBuilder storage = new ByteBufferBuilder(packed.vertices().length)) {
                long address = storage.reserve(packed.vertices().length);
                MemoryUtil.memByteBuffer(address, packed.vertices().length).put(packed.vertices());
                gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
                gpu.bind();
                gpu.upload(new MeshData(storage.build(), HorizonBatchDrawState.grouped(
                        TerrainLodVertex.FORMAT, packed.count(), VertexFormat.Mode.TRIANGLES,
                        VertexFormat.IndexType.INT, REFERENCE_SEQUENTIAL_INDICES)));
                VertexBuffer.unbind();
                Batch old = install(request, packed, gpu, tracked);
                installed = true;
                if (old != null) old.gpu.close();
            } finally {
                // A buffer created but never installed is closed; the previous batch stays in
                // place.
                if (!installed && gpu != null) gpu.close();
                RenderWorkMeter.end("Horizon batch upload", started);
            }
    }

    /**
     * Advances the active staged upload by one step per call and installs the batch once every
     * byte is on the GPU.
     */
    private void pumpTransfer(Map<HorizonPlan.Tile, Mesh> tracked, double u, double v) {
        Transfer active = transfer;
        if (active == null) return;
        long started = 0L;
        try {
            // Checked on every call, so a transfer that patches or removals have made pointless is
            // dropped before more bytes are copied.
            if (obsolete(active.request, tracked, u, v)) {
                transfer = null;
                abortedTransfers++;
                active.close();
                return;
            }
            started = RenderWorkMeter.start();
            // Not finished yet; the batch keeps its previous buffer and unmatched tiles keep
            // drawing individually.
            if (!active.upload.pump()) return;

            VertexBuffer gpu = active.upload.takeGpu();
            boolean installed = false;
            try {
                Batch old = install(active.request, active.packed, gpu, tracked);
                installed = true;
                stagedBuilds++;
                stagedBytes += active.packed.vertices().length;
                if (old != null) old.gpu.close();
            } finally {
                // The transfer is cleared whether install succeeded or failed, so the next update
                // can start a new build.
                if (!installed) gpu.close();
                transfer = null;
                active.close();
            }
        } catch (RuntimeException | Error failure) {
            transfer = null;
            try {
                active.close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        } finally {
            // started is 0 on the discard path, so the meter call receives 0 there.
            RenderWorkMeter.end("Horizon batch upload", started);
        }
    }

    /**
     * Steps the active transfer, collects a finished pack, then starts at most one new pack; only
     * one transfer and one pack are in flight at a time.
     */
    private void updateAsync(Map<HorizonPlan.Tile, Mesh> tracked, double u, double v) {
        pumpTransfer(tracked, u, v);
        // While bytes are still being staged no result is collected, so the next pack never
        // overtakes a pending publication.
        if (transfer != null) return;
        HorizonBatchPacking.Packed packed = builds.poll();
        if (packed != null) {
            // The pending request is taken together with its result so the two stay paired.
            Pending request = pending;
            pending = null;
            if (!obsolete(request, tracked, u, v)) {
                if (STAGED) {
                    transfer = createTransfer(request, packed);
                    pumpTransfer(tracked, u, v);
                } else {
                    uploadWhole(request, packed, tracked);
                }
            }
        }
        // New work waits for the transfer and pack to finish, for some size to be dirty, and for
        // the 100 ms spacing since the last start.
        if (transfer != null
                || builds.pending()
                || dirty.isEmpty()
                || System.nanoTime() < nextBuild) {
            return;
        }
        int size = nextRebuildSize();
        if (size < 0) return;
        // Same rounding as anchor().
        long anchorU = Math.floorDiv((long) Math.floor(u), 8192) * 8192L;
        long anchorV = Math.floorDiv((long) Math.floor(v), 8192) * 8192L;
        // Sources and parts are appended in the same order, which install relies on to match
        // packed.first().
        ArrayList<Source> retained = new ArrayList<>();
        ArrayList<HorizonBatchPacking.Part> parts = new ArrayList<>();
        for (var item : tracked.entrySet()) {
            if (item.getKey().size() != size) continue;
            HorizonPlan.Tile tile = item.getKey();
            Mesh mesh = item.getValue();
            retained.add(new Source(tile, mesh));
            parts.add(new HorizonBatchPacking.Part(
                    mesh.vertices, mesh.count, tile.u() - anchorU, tile.v() - anchorV));
        }
        int stride = TerrainLodVertex.FORMAT.getVertexSize();
        int bytes = HorizonBatchPacking.bytes(parts, stride);
        // Nothing of this size is tracked, so the batch is freed instead of packing an empty
        // buffer.
        if (bytes == 0) {
            dirty.remove(size);
            Batch old = batches.remove(size);
            if (old != null) {
                bindingEpoch++;
                old.gpu.close();
            }
            return;
        }
        // Too large to hand to the worker; the synchronous path selects and packs a size on this
        // thread instead.
        if (bytes > MAX_ASYNC_BYTES) {
            updateSynchronous(tracked, u, v);
            return;
        }
        // Immutable copy handed to the worker, so later changes to the list cannot reach it.
        List<HorizonBatchPacking.Part> inputs = List.copyOf(parts);
        // If submit refuses, the size stays dirty and is tried again on a later update.
        if (builds.submit(() -> HorizonBatchPacking.pack(inputs, stride))) {
            pending = new Pending(size, anchorU, anchorV, List.copyOf(retained));
            dirty.remove(size);
            nextBuild = System.nanoTime() + 100_000_000L;
        }
    }

    /**
     * Packs and uploads one dirty size on the calling thread, adding each tile's offset from the
     * anchor to every vertex.
     */
    private void updateSynchronous(Map<HorizonPlan.Tile, Mesh> tracked, double u, double v) {
        if (dirty.isEmpty() || System.nanoTime() < nextBuild) return;
        int size = nextRebuildSize();
        if (size < 0) return;
        // The size leaves the dirty set before building, so changes marked later are picked up by
        // a later pass.
        dirty.remove(size);
        nextBuild = System.nanoTime() + 100_000_000L;
        long anchorU = Math.floorDiv((long) Math.floor(u), 8192) * 8192L;
        long anchorV = Math.floorDiv((long) Math.floor(v), 8192) * 8192L;
        int bytes = 0;
        int vertices = 0;
        for (var e : tracked.entrySet()) {
            if (e.getKey().size() == size) {
                bytes += e.getValue().vertices.length;
                vertices += e.getValue().count;
            }
        }
        // No tracked meshes of this size, so the batch is removed rather than rebuilt.
        if (bytes == 0) {
            Batch old = batches.remove(size);
            if (old != null) {
                bindingEpoch++;
                old.gpu.close();
            }
            return;
        }

        HashMap<HorizonPlan.Tile, Span> spans = new HashMap<>();
        int stride = TerrainLodVertex.FORMAT.getVertexSize();
        int offset = 0;
        long packingStarted = RenderWorkMeter.start();
        try (ByteBufferBuilder storage = new ByteBufferBuilder(bytes)) {
            long address = storage.reserve(bytes);
            ByteBuffer all = MemoryUtil.memByteBuffer(address, bytes)
                    .order(java.nio.ByteOrder.nativeOrder());
            for (var e : tracked.entrySet()) {
                if (e.getKey().size() != size) continue;
                HorizonPlan.Tile tile = e.getKey();
                Mesh mesh = e.getValue();
                // offset counts bytes; dividing by the stride gives the first vertex index, so
                // with stride s a tile placed after 3 vertices starts at 3s bytes and first 3.
                spans.put(tile, new Span(mesh, offset / stride));
                all.position(offset);
                all.put(mesh.vertices);

                // The anchor offset is converted to float once per tile; tiles near the anchor
                // keep small, precise values.
                float x = tile.u() - anchorU;
                float z = tile.v() - anchorV;
                // Adds the offset to the floats at bytes 0 and 8 of each vertex, leaving the rest
                // of the vertex untouched.
                for (int i = 0; i < mesh.count; i++) {
                    int p = offset + i * stride;
                    all.putFloat(p, all.getFloat(p) + x);
                    all.putFloat(p + 8, all.getFloat(p + 8) + z);
                }
                offset += mesh.vertices.length;
            }
            RenderWorkMeter.end("Horizon batch packing", packingStarted);
            long uploadStarted = RenderWorkMeter.start();
            try {
                VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
                gpu.bind();
                gpu.upload(new MeshData(storage.build(), HorizonBatchDrawState.grouped(
                        TerrainLodVertex.FORMAT, vertices, VertexFormat.Mode.TRIANGLES,
                        VertexFormat.IndexType.INT, REFERENCE_SEQUENTIAL_INDICES)));
                VertexBuffer.unbind();
                // Every tracked tile of the size gets a span here, and the displaced batch is
                // closed only after the new one is in the map.
                Batch old = batches.put(size, new Batch(gpu, anchorU, anchorV, spans, new Ranges(), bytes));
                bindingEpoch++;
                if (old != null) old.gpu.close();
            } finally {
                RenderWorkMeter.end("Horizon batch upload", uploadStarted);
            }
        }
    }

    /**
     * True only when this exact Mesh instance is what the batch holds for the tile.
     */
    boolean contains(HorizonPlan.Tile tile, Mesh mesh) {
        Batch batch = batches.get(tile.size());
        Span span = batch == null ? null : batch.spans.get(tile);
        return span != null && span.mesh == mesh;
    }

    /**
     * Routes visible tiles into their batches' draw ranges, submits each batch with one multi-draw
     * call and returns the tiles that have no matching batch span and must be drawn individually.
     */
    List<HorizonPlan.Tile> draw(
            RenderLevelStageEvent event, HugeSurfaceFrame frame, Vector3d eye, CubeSurface.Face face,
            CubeSurface.Point at, List<HorizonPlan.Tile> drawing,
            Map<HorizonPlan.Tile, Mesh> tracked, ShaderInstance shader) {
        // Returns the tiles that are drawn individually; tiles beyond 32768 units or natively
        // covered are skipped entirely.
        long routingStarted = drawMeterStart();
        fallback.clear();
        // Clears last frame's ranges without freeing them.
        for (Batch batch : batches.values()) batch.ranges.size = 0;

        int planet = ClientHugeWorld.active().planet();
        FaceScenePlane plane = new FaceScenePlane(
                frame, face, frame.patch().surface().halfExtent(), eye, at.u(), at.v());
        // Bindings are resolved through resolveRoute, and bindingEpoch tells the router when
        // earlier results may no longer hold.
        var routes = routing.prepare(drawing, tracked, bindingEpoch, resolveRoute);
        if (DRAW_METER) {
            RenderWorkMeter.count(routing.reused()
                    ? "Horizon retained routing hits" : "Horizon retained routing rebuilds", 1);
        }
        for (var route : routes) {
            HorizonPlan.Tile tile = route.key();
            Mesh mesh = route.source();
            // Tiles with no tracked mesh have nothing to draw.
            if (mesh == null) continue;
            RoutedSpan binding = route.binding();
            // No batch span holds this tile's current mesh, so it is drawn individually with its
            // own buffer.
            if (binding == null) {
                fallback.add(tile);
                continue;
            }
            int size = tile.size();
            // Skipped for both the batch and the fallback when farther than 32768 from the view
            // point or already covered by native terrain.
            if (tile.distance(at.u(), at.v()) > 32768.0
                    || HugeSurfaceRenderer.nativeCovered(
                            planet, face, tile.u(), tile.v(), size, size)) continue;

            HorizonMeshBounds bounds = mesh.bounds();
            // The bounds centre is given in tile-local coordinates, so the tile origin is added
            // before the visibility test.
            Vector3d middle = plane.relative(tile.u() + bounds.x(), tile.v() + bounds.z(), bounds.y());
            if (!TerrainVisibility.visible(event, middle, bounds.radius())) continue;
            binding.batch.ranges.add(binding.span);
        }
        RenderWorkMeter.end("Horizon draw routing", routingStarted);

        long submitStarted = drawMeterStart();
        // One draw per batch with at least one visible span; batches with none are skipped.
        for (var item : batches.entrySet()) {
            int size = item.getKey();
            Batch batch = item.getValue();
            Ranges ranges = batch.ranges;
            int n = ranges.size;
            if (n == 0) continue;

            // Maps one unit step along u, height and v from the batch anchor into scene space,
            // giving the basis that turns anchor-relative vertices into scene positions.
            double h = frame.patch().surface().halfExtent();
            Vector3d origin = frame.bodyToScene(face.toBody(batch.u, h, batch.v));
            Vector3d x = frame.bodyToScene(face.toBody(batch.u + 1, h, batch.v)).sub(origin);
            Vector3d y = frame.bodyToScene(face.toBody(batch.u, h + 1, batch.v)).sub(origin);
            Vector3d z = frame.bodyToScene(face.toBody(batch.u, h, batch.v + 1)).sub(origin);
            // Makes the origin eye-relative before building the model matrix.
            origin.sub(eye);

            Matrix3f basis = new Matrix3f(
                    (float) x.x, (float) x.y, (float) x.z,
                    (float) y.x, (float) y.y, (float) y.z,
                    (float) z.x, (float) z.y, (float) z.z);
            Matrix4f model = OpticalView.model(event, origin, basis);
            // The face spans -h to h; subtracting the anchor expresses those limits in the batch's
            // local coordinates.
            shader.safeGetUniform("TileBounds").set(
                    (float) (-h - batch.u), (float) (-h - batch.v),
                    (float) (h - batch.u), (float) (h - batch.v));
            HugeSurfaceRenderer.maskObserved(
                    shader, ClientHugeWorld.active().planet(), face, batch.u, batch.v,
                    SurfaceTerrainHorizon.terraced(size));
            StellarTelescope.detailRange(shader);
            // Culling is off for terraced sizes and turned back on for all others, since the state
            // carries over between batches.
            if (SurfaceTerrainHorizon.terraced(size)) RenderSystem.disableCull();
            else RenderSystem.enableCull();

            batch.gpu.bind();
            shader.setDefaultUniforms(
                    VertexFormat.Mode.TRIANGLES, model, event.getProjectionMatrix(),
                    Minecraft.getInstance().getWindow());
            shader.apply();
            // Stack allocation holds the n starts and lengths for this call only; flip readies
            // each buffer for reading from index 0.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer starts = stack.mallocInt(n);
                IntBuffer lengths = stack.mallocInt(n);
                starts.put(ranges.first, 0, n).flip();
                lengths.put(ranges.counts, 0, n).flip();
                GL14.glMultiDrawArrays(GL11.GL_TRIANGLES, starts, lengths);
            } finally {
                // Shader state is cleared even if the draw throws.
                shader.clear();
            }
        }
        RenderWorkMeter.end("Horizon batch shader/submit", submitStarted);
        return fallback;
    }

    /** Runs the view proof twice and requires the retained routes to be reused. */
    void validateRoutingReuse(Runnable viewProof) {
        // The second run uses unchanged inputs, so the router must report reuse of the routes
        // retained by the first.
        viewProof.run();
        viewProof.run();
        if (!routing.reused()) {
            throw new IllegalStateException(
                    "Horizon GPU reference did not exercise the retained tracked-map route path");
        }
    }

    /**
     * Reads back every batch buffer and checks that spans are in range, do not overlap and hold
     * exactly the bytes a fresh pack of their mesh would give, then logs totals.
     */
    void validatePacking() {
        if (peakFramePatchBytes > MAX_PATCH_BYTES
                || patchStorage != null && patchStorage.capacity() > MAX_PATCH_BYTES) {
            throw new IllegalStateException("Horizon patch scratch/frame budget escaped its bound");
        }
        int groups = 0;
        long bytes = 0;
        long capacity = 0;
        for (Batch batch : batches.values()) {
            HorizonNonIndexedValidation.grouped(
                    batch.gpu, batch.capacityBytes / TerrainLodVertex.FORMAT.getVertexSize(),
                    TerrainLodVertex.FORMAT, REFERENCE_SEQUENTIAL_INDICES);

            ArrayList<Map.Entry<HorizonPlan.Tile, Span>> ordered = new ArrayList<>(batch.spans.entrySet());
            // Sorted by first vertex so each span can be checked against where the previous one
            // ended.
            ordered.sort(Comparator.comparingInt(e -> e.getValue().first));
            ByteBuffer actual = MemoryUtil.memAlloc(batch.capacityBytes);
            int stride = TerrainLodVertex.FORMAT.getVertexSize();
            int end = 0;
            // The current array buffer binding is saved and restored so this check leaves GL state
            // as it found it.
            int previousBinding = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            try {
                GlStateManager._glBindBuffer(
                        GL15.GL_ARRAY_BUFFER,
                        ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId());
                if (GL15.glGetBufferParameteri(
                        GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE) != batch.capacityBytes) {
                    throw new IllegalStateException("Horizon arena GPU capacity changed");
                }
                GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, actual);
                for (Map.Entry<HorizonPlan.Tile, Span> entry : ordered) {
                    HorizonPlan.Tile tile = entry.getKey();
                    Span span = entry.getValue();
                    Mesh mesh = span.mesh;
                    HorizonBatchPacking.Part part = HorizonBatchPatch.part(
                            mesh.vertices, mesh.count, tile.u(), tile.v(), batch.u, batch.v);
                    if (!HorizonBatchPatch.replaceable(mesh.count, part, span.first,
                            batch.capacityBytes, stride, Integer.MAX_VALUE) || span.first < end) {
                        throw new IllegalStateException("Horizon arena span is out of range or overlapping");
                    }
                    // Packing the single re-based part yields the bytes expected at the span's
                    // position.
                    byte[] expected = HorizonBatchPacking.pack(
                            List.of(part), stride).vertices();
                    int offset = span.first * stride;
                    for (int i = 0; i < expected.length; i++) {
                        if (expected[i] != actual.get(offset + i)) {
                            throw new IllegalStateException(
                                    "Horizon packed GPU span bytes differ at " + (offset + i));
                        }
                    }
                    end = span.first + mesh.count;
                    // Sums the live span bytes; capacity minus this sum is the hole bytes left by
                    // removed tiles.
                    bytes += expected.length;
                }
            } finally {
                MemoryUtil.memFree(actual);
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBinding);
            }
            groups++;
            capacity += batch.capacityBytes;
        }
        // An empty run proves nothing, so it fails.
        if (groups == 0) throw new IllegalStateException("No horizon arena exercised");
        HorizonNonIndexedValidation.freshStorage();

        StellarAscent.LOGGER.info(
                "HORIZON NONINDEXED GPU PASSED: {} grouped VBOs, {} exact live GPU bytes; "
                        + "grouped indexCount={} (reference={}); private zero-storage/legacy-growth proof passed",
                groups, bytes, REFERENCE_SEQUENTIAL_INDICES ? "original vertex count" : "0",
                REFERENCE_SEQUENTIAL_INDICES);
        StellarAscent.LOGGER.info(
                "HORIZON PACKED GPU BYTES PASSED: {} groups, {} exact GPU bytes, {} asynchronous "
                        + "builds / {} bytes; bounded pending output={} bytes",
                groups, bytes, asyncBuilds, asyncBytes, MAX_ASYNC_BYTES);
        StellarAscent.LOGGER.info(
                "HORIZON INCREMENTAL ARENAS: {} patches / {} bytes; {} obsolete full uploads avoided; "
                        + "GPU bytes={} live span bytes={} hole bytes={} scratch limit={} peak shared frame bytes={}",
                patches, patchBytes, redundantBuilds, capacity, bytes, capacity - bytes,
                MAX_PATCH_BYTES, peakFramePatchBytes);
        StellarAscent.LOGGER.info(
                "HORIZON STAGED UPLOADS: enabled={} completed={} bytes={} obsoleteTransfers={} "
                        + "activeBytes={}/{}; exact individual meshes remain drawable until "
                        + "complete atomic arena publication",
                STAGED, stagedBuilds, stagedBytes, abortedTransfers,
                transfer == null ? 0 : transfer.upload.uploadedBytes(),
                transfer == null ? 0 : transfer.upload.totalBytes());
    }

    /**
     * Replaces one retained visible span with a recolored mesh of the same size and checks in-place
     * patching, removal, count-change fallback and restoration against the live buffer. The tracked
     * map, dirty sizes and patch-only sizes are restored afterwards.
     */
    void validateReplacement(
            Map<HorizonPlan.Tile, Mesh> tracked, double u, double v,
            Predicate<HorizonPlan.Tile> visible, Runnable viewProof) {
        // Picks a batch with at least two spans still matching their tracked meshes, room for
        // three extra vertices under the async bound, and a visible span of at least 3 vertices
        // within the patch cap.
        HorizonPlan.Tile tile = null;
        Batch batch = null;
        Span originalSpan = null;
        for (var item : batches.entrySet()) {
            Batch candidate = item.getValue();
            if (candidate.spans.size() < 2) continue;
            long fixtureBytes = 0;
            for (var source : tracked.entrySet()) {
                if (source.getKey().size() == item.getKey()) fixtureBytes += source.getValue().vertices.length;
            }
            if (fixtureBytes > MAX_ASYNC_BYTES - 3L * TerrainLodVertex.FORMAT.getVertexSize()) continue;
            int retained = 0;
            for (var span : candidate.spans.entrySet()) {
                if (tracked.get(span.getKey()) == span.getValue().mesh) retained++;
            }
            if (retained < 2) continue;
            for (var span : candidate.spans.entrySet()) {
                if (tracked.get(span.getKey()) == span.getValue().mesh
                        && span.getValue().mesh.count >= 3
                        && span.getValue().mesh.vertices.length <= MAX_PATCH_BYTES
                        && visible.test(span.getKey())) {
                    tile = span.getKey();
                    batch = candidate;
                    originalSpan = span.getValue();
                    break;
                }
            }
            if (tile != null) break;
        }
        if (tile == null) throw new IllegalStateException("No visible retained horizon span for replacement proof");
        // The cell centre, anchor plus 4096, must round back to the batch anchor so refreshes from
        // it can patch.
        double fixtureU = batch.u + 4096.0;
        double fixtureV = batch.v + 4096.0;
        if (anchor(fixtureU) != batch.u || anchor(fixtureV) != batch.v) {
            throw new IllegalStateException("Horizon fixture point does not select its retained arena anchor");
        }
        StellarAscent.LOGGER.info(
                "HORIZON PATCH FIXTURE ANCHOR: retained=({}, {}), real-view=({}, {}), selected visible tile={}; camera/event unchanged",
                batch.u, batch.v, anchor(u), anchor(v), tile);
        // Moving the anchor one cell along u must make the same batch count as stale.
        if (current(tracked, tile.size(), batch, batch.u + 8192L, batch.v)) {
            throw new IllegalStateException("Horizon arena claimed ownership after an anchor crossing");
        }

        // Snapshots taken so the finally blocks can restore the caller's state exactly.
        LinkedHashMap<HorizonPlan.Tile, Mesh> sourceOrder = new LinkedHashMap<>(tracked);
        LinkedHashSet<Integer> previousDirty = new LinkedHashSet<>(dirty);
        HashSet<Integer> previousPatchOnly = new HashSet<>(patchOnly);
        Mesh original = originalSpan.mesh;
        int vbo = ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId();
        // Inverts the bytes at offsets 12 to 14 of each vertex and stores their packed value as a
        // float at offset 20; a byte of 10 becomes 245.
        byte[] changed = original.vertices.clone();
        java.nio.ByteBuffer changedView = java.nio.ByteBuffer.wrap(changed)
                .order(java.nio.ByteOrder.nativeOrder());
        int stride = TerrainLodVertex.FORMAT.getVertexSize();
        for (int i = 0; i < original.count; i++) {
            int p = i * stride;
            int r = 255 - (changed[p + 12] & 0xff);
            int g = 255 - (changed[p + 13] & 0xff);
            int b = 255 - (changed[p + 14] & 0xff);
            changed[p + 12] = (byte) r;
            changed[p + 13] = (byte) g;
            changed[p + 14] = (byte) b;
            changedView.putFloat(p + 20, (r << 16) | (g << 8) | b);
        }
        // A count of 9 becomes 6 and a count of 3 becomes 6, with added vertices copied from the
        // first three, so the mesh cannot fit the old span.
        int changedCount = original.count >= 6 ? original.count - 3 : original.count + 3;
        byte[] changedLength = java.util.Arrays.copyOf(changed, changedCount * stride);
        if (changedCount > original.count) {
            System.arraycopy(changed, 0, changedLength, original.vertices.length, 3 * stride);
        }
        boolean replaced = false;
        // Both fixture buffers are closed when the try ends, after the tracked map has its earlier
        // meshes again.
        try (Mesh replacement = fixtureMesh(changed, original.count);
                Mesh differentCount = fixtureMesh(changedLength, changedCount)) {
            try {
                tracked.put(tile, replacement);
                // Tracking a new mesh alone must not make it owned; only a patch or rebuild can.
                if (contains(tile, replacement)) {
                    throw new IllegalStateException("Unuploaded horizon replacement acquired ownership");
                }
                HorizonBatchPacking.Part part = HorizonBatchPatch.part(
                        replacement.vertices, replacement.count,
                        tile.u(), tile.v(), batch.u, batch.v);
                if (!HorizonBatchPatch.replaceable(original.count, part, originalSpan.first,
                        batch.capacityBytes, stride, MAX_PATCH_BYTES)) {
                    throw new IllegalStateException("Equal-size horizon replacement was rejected");
                }

                dirty.add(tile.size());
                // Refresh once from the next anchor, where the patch must not apply, then from the
                // retained anchor.
                refreshPatches(tracked, fixtureU + 8192.0, fixtureV, true);
                if (contains(tile, replacement)) {
                    throw new IllegalStateException("Horizon replacement crossed an arena anchor");
                }
                refreshPatches(tracked, fixtureU, fixtureV, true);

                // Recorded before the check so the restore path knows the span now owns the
                // replacement.
                replaced = contains(tile, replacement);
                if (!contains(tile, replacement)
                        || ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId() != vbo) {
                    throw new IllegalStateException("Horizon replacement rebuilt its VBO or failed ownership");
                }
                validatePacking();
                viewProof.run();

                // Removing the tile must drop its span, leaving a hole that validatePacking
                // tolerates.
                Span replacementSpan = batch.spans.get(tile);
                tracked.remove(tile);
                dirty.add(tile.size());
                refreshPatches(tracked, fixtureU, fixtureV, true);
                if (batch.spans.containsKey(tile)) {
                    throw new IllegalStateException("Removed horizon source retained its span/Mesh");
                }
                validatePacking();

                // The tile returns with no span, so it must not be owned until something rebuilds
                // it.
                tracked.put(tile, replacement);
                if (contains(tile, replacement)) {
                    throw new IllegalStateException("Reappearing horizon tile reused a removed span");
                }
                viewProof.run();

                // Put the replacement span back before checking the count-change fallback.
                batch.spans.put(tile, replacementSpan);
                // Restoring the span by hand is a span change, so routes must re-resolve.
                bindingEpoch++;
                tracked.put(tile, differentCount);
                dirty.add(tile.size());
                // The changed-count mesh does not fit the span, so the refresh must leave it
                // unowned for individual drawing.
                refreshPatches(tracked, fixtureU, fixtureV, true);
                if (contains(tile, differentCount)
                        || !HorizonBatchPatch.replaceable(original.count,
                        HorizonBatchPatch.part(differentCount.vertices, differentCount.count,
                                tile.u(), tile.v(), batch.u, batch.v), originalSpan.first,
                        batch.capacityBytes, stride, MAX_PATCH_BYTES) == false) {
                    throw new IllegalStateException("Changed-count horizon tile bypassed individual fallback");
                }
                viewProof.run();
            } finally {
                // Puts the tracked mesh back and patches its bytes into the span; the inner
                // finally restores the caller's map and sets even if that refresh throws.
                try {
                    tracked.put(tile, original);
                    if (!batch.spans.containsKey(tile)) {
                        // Restores whichever mesh the span last held, so the refresh below sees a
                        // mismatch and patches the earlier bytes back.
                        batch.spans.put(tile, replaced ? new Span(replacement, originalSpan.first) : originalSpan);
                        bindingEpoch++;
                    }
                    dirty.add(tile.size());
                    refreshPatches(tracked, fixtureU, fixtureV, true);
                } finally {
                    tracked.clear();
                    tracked.putAll(sourceOrder);
                    dirty.clear();
                    dirty.addAll(previousDirty);
                    patchOnly.clear();
                    patchOnly.addAll(previousPatchOnly);
                }
            }
            // Restoration must patch the same buffer rather than rebuild it.
            if (!contains(tile, original) || ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId() != vbo) {
                throw new IllegalStateException("Horizon restoration rebuilt its VBO or failed ownership");
            }
            validatePacking();
            viewProof.run();
        }
        StellarAscent.LOGGER.info(
                "HORIZON PATCH GPU PARITY PASSED: replacement, removed-span hole, count-change fallback and restoration; original VBO {} retained",
                vbo);
        validateStagedUpload(tracked, tile, batch, viewProof);
    }

    private void validateStagedUpload(
            Map<HorizonPlan.Tile, Mesh> tracked, HorizonPlan.Tile tile, Batch previous, Runnable viewProof) {
        // Requires the validation property and no GPU timing in progress; otherwise it throws
        // without changing anything.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")
                || GpuFrameTimings.measuring()) {
            throw new IllegalStateException("Horizon staged proof requires the unmeasured fixture");
        }
        StagedVertexUploadValidation.run();
        Mesh original = tracked.get(tile);
        if (original == null || original.count < 3) {
            throw new IllegalStateException("Horizon staged proof lost its visible source");
        }
        LinkedHashMap<HorizonPlan.Tile, Mesh> sourceOrder = new LinkedHashMap<>(tracked);
        LinkedHashSet<Integer> previousDirty = new LinkedHashSet<>(dirty);
        HashSet<Integer> previousPatchOnly = new HashSet<>(patchOnly);

        int stride = TerrainLodVertex.FORMAT.getVertexSize();
        // Same rule as the replacement proof: 3 fewer vertices from 6 up, otherwise 3 more copied
        // from the start.
        int count = original.count >= 6 ? original.count - 3 : original.count + 3;
        byte[] bytes = java.util.Arrays.copyOf(original.vertices, count * stride);
        if (count > original.count) {
            System.arraycopy(original.vertices, 0, bytes, original.vertices.length, 3 * stride);
        }
        java.nio.ByteBuffer attributes = java.nio.ByteBuffer.wrap(bytes)
                .order(java.nio.ByteOrder.nativeOrder());
        for (int i = 0; i < count; i++) {
            int p = i * stride;
            int r = 255 - (bytes[p + 12] & 0xff);
            int g = 255 - (bytes[p + 13] & 0xff);
            int b = 255 - (bytes[p + 14] & 0xff);
            bytes[p + 12] = (byte) r;
            bytes[p + 13] = (byte) g;
            bytes[p + 14] = (byte) b;
            attributes.putFloat(p + 20, (r << 16) | (g << 8) | b);
        }

        // Kept to check that the existing buffer survives aborted and completed transfers.
        int oldId = ((NativeMeshBytes) previous.gpu).stellarAscent$vertexBufferId();
        Batch installed = null;
        try (Mesh replacement = fixtureMesh(bytes, count)) {
            try {
                tracked.put(tile, replacement);
                ArrayList<Source> retained = new ArrayList<>();
                ArrayList<HorizonBatchPacking.Part> parts = new ArrayList<>();
                for (var item : tracked.entrySet()) {
                    if (item.getKey().size() != tile.size()) continue;
                    HorizonPlan.Tile key = item.getKey();
                    Mesh mesh = item.getValue();
                    retained.add(new Source(key, mesh));
                    parts.add(new HorizonBatchPacking.Part(
                            mesh.vertices, mesh.count, key.u() - previous.u, key.v() - previous.v));
                }
                if (parts.size() < 2 || HorizonBatchPacking.bytes(parts, stride) > MAX_ASYNC_BYTES) {
                    throw new IllegalStateException("Horizon staged proof needs a bounded multi-source arena");
                }
                Pending request = new Pending(tile.size(), previous.u, previous.v, List.copyOf(retained));
                HorizonBatchPacking.Packed packed = HorizonBatchPacking.pack(parts, stride);
                // Half the packed bytes, at least 1 and at most 262144, so the first pump cannot
                // finish; 100000 bytes gives a 50000-byte step.
                int step = Math.min(1 << 18, Math.max(1, packed.vertices().length / 2));

                // Closed without install, so the live arena and its buffer must stay as they were.
                try (Transfer abandoned = createTransfer(request, packed)) {
                    if (abandoned.upload.pumpForValidation(step) || abandoned.upload.uploadedBytes() <= 0) {
                        throw new IllegalStateException("Horizon abort proof did not exercise a partial transfer");
                    }
                    unchangedDuringTransfer(tracked, tile, replacement, previous, oldId);
                    viewProof.run();
                }
                unchangedDuringTransfer(tracked, tile, replacement, previous, oldId);
                viewProof.run();

                try (Transfer staged = createTransfer(request, packed)) {
                    if (staged.upload.pumpForValidation(step) || staged.upload.uploadedBytes() <= 0) {
                        throw new IllegalStateException("Horizon publication proof did not exercise a partial transfer");
                    }
                    unchangedDuringTransfer(tracked, tile, replacement, previous, oldId);
                    viewProof.run();

                    // With patching on, one other source is untracked mid-transfer so install must
                    // leave it out.
                    HorizonPlan.Tile removed = null;
                    if (PATCHES) {
                        for (Source source : request.sources) {
                            if (!source.tile.equals(tile)) {
                                removed = source.tile;
                                tracked.remove(removed);
                                break;
                            }
                        }
                    }
                    int chunks = 1;
                    // 130 steps of 262144 bytes exceed the 32 MiB bound checked above, so a
                    // bounded transfer completes within the limit.
                    while (!staged.upload.pumpForValidation(1 << 18)) {
                        if (++chunks > 130) {
                            throw new IllegalStateException("Bounded horizon transfer failed to complete");
                        }
                    }
                    unchangedDuringTransfer(tracked, tile, replacement, previous, oldId);
                    VertexBuffer gpu = staged.upload.takeGpu();
                    boolean published = false;
                    try {
                        // Installs through the same path as updates, so the displaced batch must
                        // be the one captured before the transfer.
                        Batch displaced = install(request, packed, gpu, tracked);
                        installed = batches.get(tile.size());
                        published = true;
                        if (displaced != previous) {
                            throw new IllegalStateException("Staged publication displaced another horizon arena");
                        }
                    } finally {
                        if (!published) gpu.close();
                    }
                    // The old buffer must still exist because the displaced batch is not closed
                    // here; it is put back in the finally below.
                    if (!contains(tile, replacement) || installed.gpu == previous.gpu || !GL15.glIsBuffer(oldId)) {
                        throw new IllegalStateException("Completed horizon transfer did not atomically acquire exact span ownership");
                    }
                    if (removed != null && installed.spans.containsKey(removed)) {
                        throw new IllegalStateException("Completed horizon transfer retained a removed source");
                    }
                    validatePacking();
                    viewProof.run();

                    // A source that returns after install must not own the span slot, since
                    // install gave it none.
                    if (removed != null) {
                        tracked.put(removed, sourceOrder.get(removed));
                        if (contains(removed, tracked.get(removed))) {
                            throw new IllegalStateException("Reappearing source acquired an absent staged span");
                        }
                    }
                    tracked.put(tile, original);
                    if (contains(tile, original)) {
                        throw new IllegalStateException("Staged replacement claimed a different current source");
                    }
                    viewProof.run();
                }
            } finally {
                // Puts the earlier batch back and frees the one installed by the proof, bumping
                // the epoch so routes re-resolve.
                if (installed != null) {
                    batches.put(tile.size(), previous);
                    bindingEpoch++;
                    installed.gpu.close();
                }
                tracked.clear();
                tracked.putAll(sourceOrder);
                dirty.clear();
                dirty.addAll(previousDirty);
                patchOnly.clear();
                patchOnly.addAll(previousPatchOnly);
            }
        }
        if (batches.get(tile.size()) != previous || !contains(tile, original) || !GL15.glIsBuffer(oldId)) {
            throw new IllegalStateException("Horizon staged proof failed to restore the actual arena");
        }
        validatePacking();
        viewProof.run();
        StellarAscent.LOGGER.info(
                "HORIZON STAGED UPLOAD GPU PARITY PASSED: visible count-changing source uses exact individual fallback during partial upload/abort; removed/reappearing and replaced identities remain guarded; complete bytes publish atomically; original VBO {} restored without advancing clock",
                oldId);
    }

    /**
     * Fails if an unfinished transfer changed the live batch, handed ownership to the replacement,
     * freed the old buffer or lost the tracked replacement.
     */
    private void unchangedDuringTransfer(
            Map<HorizonPlan.Tile, Mesh> tracked, HorizonPlan.Tile tile,
            Mesh replacement, Batch previous, int oldId) {
        if (batches.get(tile.size()) != previous
                || contains(tile, replacement)
                || !GL15.glIsBuffer(oldId)) {
            throw new IllegalStateException("Incomplete horizon transfer changed a live arena or bypassed original-mesh fallback");
        }
        if (tracked.get(tile) != replacement) {
            throw new IllegalStateException("Horizon staged fixture lost its authoritative replacement");
        }
    }

    /**
     * Builds a standalone mesh whose vertex and index counts both equal count, matching how
     * tracked meshes are drawn individually.
     */
    private static Mesh fixtureMesh(byte[] bytes, int count) {
        try (ByteBufferBuilder storage = new ByteBufferBuilder(bytes.length)) {
            long address = storage.reserve(bytes.length);
            MemoryUtil.memByteBuffer(address, bytes.length).put(bytes);
            VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
            gpu.bind();
            gpu.upload(new MeshData(storage.build(), new MeshData.DrawState(
                    TerrainLodVertex.FORMAT, count, count,
                    VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.INT)));
            VertexBuffer.unbind();
            return new Mesh(gpu, bytes, count);
        }
    }

    /**
     * Invalidates the worker first so a late pack is ignored, then releases the transfer, every
     * batch buffer and the scratch memory.
     */
    @Override
    public void close() {
        builds.invalidate();
        pending = null;
        if (transfer != null) {
            transfer.close();
            transfer = null;
        }
        batches.values().forEach(b -> b.gpu.close());
        batches.clear();
        // Bumped after the clear so any retained route from before close is re-resolved.
        bindingEpoch++;
        routing.clear();
        dirty.clear();
        patchOnly.clear();
        if (patchStorage != null) {
            MemoryUtil.memFree(patchStorage);
            patchStorage = null;
        }
        // Lets the next build start at once if the instance is used again.
        nextBuild = 0;
    }
}
