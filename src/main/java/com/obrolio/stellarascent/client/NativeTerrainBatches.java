/*
 * Mirrors compiled terrain section meshes into shared GPU vertex arenas, one per layer and spatial
 * cell, so that the visible sections of a sub-level can be submitted with one multi-draw per
 * arena. Sections whose arena copy does not match their current mesh snapshot are handed back to
 * the caller, which draws them from their own buffers. Each draw call applies pending cell splits,
 * reconciles the cell groups and keys with the membership and mesh revision counters, and queues
 * per-section copies. It then installs any finished background build, drains the copy queue within
 * a frame budget, and may start one rebuild for a dirty cell. Builds run off-thread into pooled
 * byte arrays and are installed either synchronously or through a staged upload that is pumped
 * across frames and re-checked for freshness before it takes ownership. Process-wide counters and
 * a shared reserve budget track unused arena capacity across every instance.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.SnapshotTrajectory;
import com.obrolio.stellarascent.world.huge.PreviewCompactColumn;
import com.obrolio.stellarascent.world.huge.PreviewPreliminaryCache;
import com.obrolio.stellarascent.world.huge.StructurePreview;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import foundry.veil.api.compat.IrisCompat;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL32;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Incremental owned GPU arenas for completed terrain sections.
 */
public final class NativeTerrainBatches implements AutoCloseable {
    /**
     * When cleared, drawMeasured returns the caller's visible list unchanged, so every section is
     * drawn from its own buffer and no arena state is touched for that call.
     */
    static boolean enabled = true;
    /**
     * Set to true only while publishBuild(Built) runs VertexBuffer.upload for a new arena; the
     * surrounding try/finally resets it even when the upload throws.
     */
    public static boolean uploadingBatch;
    /**
     * Process-wide counters shared by every instance; resetCounters zeroes them after warmup and
     * reportCounters logs them, with rebuilds reported as arenaBuilds.
     */
    static long draws, sectionsDrawn, translucentDraws, translucentSections, updates, rebuilds, resizedUpdates,
            fallbackSections, directDraws, vertexMirrorBytes, indexMirrorBytes,
            arenaVertexBytes, arenaIndexBytes, layoutResizes, retainedResizeArenas, retiredResizeArenas;
    // appends counts copies into new or grown spans.
    static long appends, relocatedSpans, appendFailures, appendBytes, reserveRetirements;
    /**
     * Binding probing needs both the performance flag and its own flag. Every probe structure
     * below is allocated only when this is true, and each use checks it first.
     */
    private static final boolean BINDING_PROBE = Boolean.getBoolean("stellarascent.hugeClientPerformance")
                && Boolean.getBoolean("stellarascent.nativeBindingProbe");
    /**
     * Per-layer tallies of how each visible list compared with the previous sample, filled by
     * probeBindings and logged by reportCounters.
     */
    private static final class BindingTotals {
        long calls, sections, orderCalls, orderSections, strictCalls, strictSections,
                coldMisses, mapMisses, epochMisses, sizeMisses, orderMisses, mutations;
        void reset() {
            calls = sections = orderCalls = orderSections = strictCalls = strictSections = 0L;
            coldMisses = mapMisses = epochMisses = sizeMisses = orderMisses = mutations = 0L;
        }
    }
    /**
     * One totals object per entry of LAYERS, in the order bindingLayer returns; null when probing
     * is off.
     */
    private static final BindingTotals[] BINDING_TOTALS = BINDING_PROBE
            ? new BindingTotals[]{
                    new BindingTotals(), new BindingTotals(), new BindingTotals(), new BindingTotals()}
            : null;
    // Measured residency includes both full arenas and their retained reserve tails.
    private static long residentCapacityBytes, residentLiveBytes;
    /**
     * High-water marks of resident capacity and of the shared reserve. accountReserve raises them,
     * and resetCounters reseeds them from the current values so they cover only the measured
     * window.
     */
    private static long peakCapacityBytes, peakReserveBytes;
    /**
     * When the property disables appends, refreshSection and copySection refuse any new or larger
     * span, which leaves the cell dirty for a full rebuild. Arena capacity is then sized to the
     * exact quad count with no spare room.
     */
    private static final boolean APPENDS = !Boolean.getBoolean("stellarascent.disableNativeArenaAppends");
    /** Staged uploads are on unless the property disables them. */
    private static final boolean STAGED = Boolean.parseBoolean(
            System.getProperty("stellarascent.stagedNativeUploads", "true"));
    // Counts staged transfers that were installed or aborted.
    private static long stagedBuilds, stagedAborts;
    // Uses the unbatched current check after each refresh copy.
    private static final boolean REFERENCE_REFRESH =
            Boolean.getBoolean("stellarascent.referenceNativeRefreshChecks");
    // Counts current-check scans during performance and validation runs.
    private static final boolean CURRENT_PROBE = Boolean.getBoolean("stellarascent.hugeClientPerformance")
            || Boolean.getBoolean("stellarascent.hugeClientValidation");
    /**
     * Upper bound of 32 MiB on the vertex bytes of one arena and on the growth of refreshStorage;
     * rebuild asks for a cell split when a group would exceed it.
     */
    private static final int MAX_VERTEX_BYTES = 33554432;
    /**
     * Opaque cell edge: 256 when the reference flag is set, otherwise 1024 only when the integer
     * property is exactly 1024, and 512 for any other value. A setting of 768, for example, falls
     * back to 512.
     */
    private static final int OPAQUE_ARENA = Boolean.getBoolean("stellarascent.referenceNativeArenaSize") ? 256
            : Integer.getInteger("stellarascent.nativeOpaqueArena", 512) == 1024 ? 1024 : 512;
    /**
     * Shared budget of 64 MiB for unused arena capacity across every instance and layer.
     * accountReserve swaps each arena's old charge for its new one, and the capacity formulas
     * leave room only for what is not yet retained.
     */
    private static final MeshReserveBudget RESERVE = new MeshReserveBudget(67108864L);
    /**
     * Counts of current() scans made from the refresh path and of the sections they visited;
     * validateRefreshWaves compares these between the per-copy and batched modes.
     */
    private long refreshCurrentScans, refreshCurrentSections;
    /**
     * Resets every related probe, zeroes the shared counters and seeds the peaks from present
     * residency, so the following window starts from live state rather than from zero.
     */
    static void resetCounters() {
        NativeUploadProbe.reset();
        NativeVertexUploadReuse.reset();
        NativeVertexEqualityProbe.reset();
        NativeConservativeVisibilityProbe.reset();
        SnapshotTrajectory.resetPerformanceProbe();
        StructurePreview.resetHeightMemoProbe();
        PreviewPreliminaryCache.resetPerformanceProbe();
        PreviewCompactColumn.resetPerformanceProbe();
        CollisionSkyRenderer.resetPerformanceProbe();
        resizedUpdates = rebuilds = updates = translucentSections = translucentDraws = sectionsDrawn = draws = 0L;
        arenaIndexBytes = arenaVertexBytes = indexMirrorBytes = vertexMirrorBytes = directDraws = 0L;
        fallbackSections = retiredResizeArenas = retainedResizeArenas = layoutResizes = reserveRetirements = 0L;
        appends = relocatedSpans = appendFailures = appendBytes = 0L;
        stagedAborts = stagedBuilds = 0L;
        if (BINDING_PROBE) for (BindingTotals totals : BINDING_TOTALS) totals.reset();
        peakCapacityBytes = residentCapacityBytes;
        peakReserveBytes = RESERVE.retained();
        StellarAscent.LOGGER.info("NATIVE SUBMISSION COUNTERS START: cleared warmup totals");
    }
    /**
     * Logs the totals gathered since resetCounters; unusedBytes is the reserve currently retained
     * and unusedLimitBytes is the fixed 64 MiB budget.
     */
    static void reportCounters(int frames) {
        NativeUploadProbe.report(frames);
        NativeVertexUploadReuse.report();
        NativeVertexEqualityProbe.report(frames);
        NativeConservativeVisibilityProbe.report(frames);
        SnapshotTrajectory.reportPerformanceProbe(frames);
        StructurePreview.reportHeightMemoProbe(frames);
        PreviewPreliminaryCache.reportPerformanceProbe(frames);
        PreviewCompactColumn.reportPerformanceProbe(frames);
        CollisionSkyRenderer.reportPerformanceProbe(frames);
        StellarAscent.LOGGER.info("NATIVE SUBMISSION COUNTERS END: frames={} batchDraws={} batchedSections={}"
                        + " translucentDraws={} translucentSections={} fallbackSections={} directDraws={}"
                        + " mirrorVertexBytes={} mirrorIndexBytes={} arenaBuilds={}"
                        + " arenaVertexBytes={} arenaIndexBytes={} layoutResizes={}"
                        + " retainedResizeArenas={} retiredResizeArenas={}",
                frames, draws, sectionsDrawn, translucentDraws, translucentSections,
                fallbackSections, directDraws, vertexMirrorBytes, indexMirrorBytes,
                rebuilds, arenaVertexBytes, arenaIndexBytes, layoutResizes, retainedResizeArenas,
                retiredResizeArenas);
        StellarAscent.LOGGER.info("NATIVE ARENA CAPACITY: appends={} relocatedSpans={} appendFailures={}"
                        + " appendBytes={} reserveRetirements={} liveBytes={} capacityBytes={}"
                        + " unusedBytes={} peakCapacityBytes={} peakUnusedBytes={}"
                        + " unusedLimitBytes={}",
                appends, relocatedSpans, appendFailures, appendBytes, reserveRetirements,
                residentLiveBytes, residentCapacityBytes, RESERVE.retained(), peakCapacityBytes,
                peakReserveBytes, 67108864L);
        if (STAGED) {
            StellarAscent.LOGGER.info("NATIVE STAGED PUBLICATION: completed={} aborted={};"
                            + " original section/old arena ownership retained until both exact"
                            + " vertex/private-index streams complete",
                    stagedBuilds, stagedAborts);
        }
        // Layer names follow the LAYERS order that bindingLayer encodes.
        if (BINDING_PROBE) for (int layer = 0; layer < 4; layer++) {
            BindingTotals totals = BINDING_TOTALS[layer];
            String name = layer == 0 ? "solid" : layer == 1 ? "cutout_mipped"
                    : layer == 2 ? "cutout" : "translucent";
            StellarAscent.LOGGER.info("NATIVE BINDING PROBE: layer={} calls={} sections={}"
                            + " orderMatchCalls={} orderMatchSections={} strictHitCalls={}"
                            + " strictHitSections={} coldMisses={} mapMisses={}"
                            + " epochMisses={} sizeMisses={} orderMisses={} entryMutations={}",
                    name, totals.calls, totals.sections,
                    totals.orderCalls, totals.orderSections, totals.strictCalls, totals.strictSections,
                    totals.coldMisses, totals.mapMisses, totals.epochMisses,
                    totals.sizeMisses, totals.orderMisses, totals.mutations);
        }
    }
    /**
     * Fixed layer order used for every per-section layer scan and for the binding probe indices;
     * entries are compared by identity against the render types passed to draw.
     */
    private static final RenderType[] LAYERS = {
            RenderType.solid(), RenderType.cutoutMipped(),
            RenderType.cutout(), RenderType.translucent()};
    /** Pool of copied vertex and index payloads for arena builds. */
    private static final MeshBytePool COPY_STORAGE = new MeshBytePool(67108864);
    /**
     * Placement of one section inside an arena, measured in vertices. first is the base vertex,
     * indexFirst is the matching offset in the arena's index buffer at six indices per four
     * vertices, and capacity is the number of vertices the slot reserves. A null source marks the
     * mirror as stale, so draws fall back to the section's own buffer.
     */
    private static final class Span {
        NativeMeshBytes.Snapshot source; NativeMeshBytes.Indices indices;
        /**
         * Example: a span at first 40 gets indexFirst 40 / 4 * 6 = 60. The allocator counts in
         * quads, so the span occupies slots from 10 for capacity / 4 quads.
         */
        int first, indexFirst, capacity;
        Span(NativeMeshBytes.Snapshot source, int first) {
            this.source = source; this.first = first; indexFirst = first / 4 * 6; capacity = source.count();
        }
    }
    /**
     * Cached lookup for one visible section: the arena, its span, and the section's buffer. On
     * every draw the buffer's current snapshot is compared with span.source.
     */
    private record DrawEntry(Batch batch, Span span, NativeMeshBytes buffer) {}
    /**
     * One GPU arena for a layer cell. spans maps each mirrored section to its slot, drawing
     * collects the spans to submit in the current call, and slots tracks which quad ranges are in
     * use within the fixed capacity.
     */
    private static final class Batch {
        final VertexBuffer gpu;
        final Map<RenderSection, Span> spans;
        final ObjectArrayList<Span> drawing;
        final MeshSpanAllocator slots;
        /**
         * Bytes per quad slot: four vertices plus, for translucent arenas, 24 bytes for six 4-byte
         * indices. Multiplied by the unused slots, it gives the reserve charged to RESERVE.
         */
        final int unitBytes;
        /**
         * reserve is this arena's current charge against RESERVE; the accounted field records
         * whether its capacity and live bytes were added to the resident totals, so dispose
         * subtracts them only once.
         */
        long reserve;
        boolean accounted;
        Batch(VertexBuffer gpu, Map<RenderSection, Span> spans, int capacity, boolean translucent) {
            this.gpu = gpu; this.spans = spans; this.drawing = new ObjectArrayList<>(spans.size());
            this.slots = new MeshSpanAllocator(capacity);
            this.unitBytes = DefaultVertexFormat.BLOCK.getVertexSize() * 4 + (translucent ? 24 : 0);
        }
    }
    /**
     * Installed arenas by cell; insertion order fixes the order in which arenas are drawn and
     * searched.
     */
    private final Map<NativeArenaKey<RenderType>, Batch> batches = new LinkedHashMap<>();
    /**
     * Current members of each cell, rebuilt from membership. A cell can have a group but no arena
     * yet, and its sections are then drawn directly until a rebuild is installed.
     */
    private final Map<NativeArenaKey<RenderType>, List<RenderSection>> groups = new LinkedHashMap<>();
    /**
     * Per layer, the cell each section currently belongs to. refresh, processRefreshes and the
     * publish paths compare against it to drop sections that have moved or left.
     */
    private final Map<RenderType, IdentityHashMap<RenderSection, NativeArenaKey<RenderType>>> keys
            = new IdentityHashMap<>();
    /**
     * Per-layer draw cache, built lazily in drawMeasured and kept in step by copySection,
     * replaceEntries, removeEntries and the incremental topology path; a full regroup clears it.
     */
    private final Map<RenderType, IdentityHashMap<RenderSection, DrawEntry>> entries = new IdentityHashMap<>();
    @SuppressWarnings("unchecked")
    private final List<VisibleBindingProbe<RenderSection>> bindingProbes = BINDING_PROBE
            ? List.of(new VisibleBindingProbe<>(), new VisibleBindingProbe<>(),
                    new VisibleBindingProbe<>(), new VisibleBindingProbe<>())
            : List.of();
    /**
     * Per-layer counters bumped on every draw-cache mutation, so a probe sample can tell whether
     * the cache changed since its last sample.
     */
    private final long[] bindingEpochs = BINDING_PROBE ? new long[4] : null;

    /**
     * Maps the four LAYERS entries to 0 through 3 by identity; any other layer lands in slot 3.
     */
    private static int bindingLayer(RenderType layer) {
        return layer == LAYERS[0] ? 0 : layer == LAYERS[1] ? 1 : layer == LAYERS[2] ? 2 : 3;
    }

    /**
     * Records a draw-cache mutation for the probe; does nothing unless probing is on.
     */
    private void changedEntries(RenderType layer) {
        if (!BINDING_PROBE) return;
        int index = bindingLayer(layer);
        bindingEpochs[index]++;
        BINDING_TOTALS[index].mutations++;
    }

    /**
     * Also drops the section from the layer's probe history, so a retired section is not retained
     * there.
     */
    private void removedEntry(RenderType layer, RenderSection section) {
        if (!BINDING_PROBE) return;
        changedEntries(layer);
        bindingProbes.get(bindingLayer(layer)).forget(section);
    }

    /**
     * Invalidates every layer at once; used when the whole draw cache is cleared.
     */
    private void clearedEntries() {
        if (!BINDING_PROBE) return;
        for (int i = 0; i < 4; i++) {
            bindingEpochs[i]++;
            BINDING_TOTALS[i].mutations++;
            bindingProbes.get(i).clear();
        }
    }

    /**
     * Samples the visible list against the probe's history and classifies the call. A strict hit
     * needs the order, map and epoch matches. Any other call is charged to the first check that
     * failed, in the order warm, map, epoch, size, then order.
     */
    private void probeBindings(RenderType layer, ObjectList<RenderSection> visible,
            Object layerEntries) {
        if (!BINDING_PROBE) return;
        int index = bindingLayer(layer);
        int result = bindingProbes.get(index).sample(visible, layerEntries, bindingEpochs[index]);
        BindingTotals totals = BINDING_TOTALS[index];
        int size = visible.size();
        totals.calls++;
        totals.sections += size;
        // Result bits: 1 warm, 2 size match, 4 order match, 8 map match, 16 epoch match.
        if ((result & 4) != 0) {
            totals.orderCalls++;
            totals.orderSections += size;
        }
        // 28 is bits 4, 8 and 16. Example: result 15 has the warm, size, order and map bits but no
        // epoch bit, so it is not strict and is counted as an epoch miss.
        int strict = 28;
        if ((result & strict) == strict) {
            totals.strictCalls++;
            totals.strictSections += size;
        } else if ((result & 1) == 0) {
            totals.coldMisses++;
        } else if ((result & 8) == 0) {
            totals.mapMisses++;
        } else if ((result & 0x10) == 0) {
            totals.epochMisses++;
        } else if ((result & 2) == 0) {
            totals.sizeMisses++;
        } else {
            totals.orderMisses++;
        }
    }
    /**
     * Adaptive cell layout shared by all layers. pendingPartitions collects the cells that rebuild
     * found too large, and drawMeasured divides them before regrouping.
     */
    private final AdaptiveArenaPlan<RenderType> partitions = new AdaptiveArenaPlan<>(2048);
    private final Set<AdaptiveArenaPlan.Cell<RenderType>> pendingPartitions = new HashSet<>();

    /**
     * Translucent cells are 1024 wide; opaque cells use OPAQUE_ARENA.
     */
    private static int arenaSize(RenderType layer) {
        return layer == RenderType.translucent() ? 1024 : OPAQUE_ARENA;
    }

    private AdaptiveArenaPlan.Cell<RenderType> cell(RenderType layer, int x, int y, int z) {
        int size = arenaSize(layer);
        // Translucent cells and opaque cells above 256 pass a shift of half their size, so a 512
        // opaque cell passes 256; the 256 reference size passes 0.
        int shift = layer == RenderType.translucent() || size > 256 ? size / 2 : 0;
        return partitions.cell(layer, x, y, z, size, shift);
    }

    /**
     * Arena key of a section: its layer plus the corner of the cell containing its origin. Arena
     * vertices are stored relative to this corner, which is why the key's coordinates feed
     * CHUNK_OFFSET.
     */
    private NativeArenaKey<RenderType> key(RenderSection section, RenderType layer) {
        BlockPos p = section.getOrigin();
        AdaptiveArenaPlan.Cell<RenderType> cell = cell(layer, p.getX(), p.getY(), p.getZ());
        return new NativeArenaKey<>(layer, cell.x(), cell.y(), cell.z());
    }

    /**
     * Current immutable mesh snapshot held by the section's layer buffer; callers treat null as
     * not mirrorable. The identity of this object, not its contents, decides whether a span is
     * current.
     */
    private static NativeMeshBytes.Snapshot snapshot(RenderSection section, RenderType layer) {
        return ((NativeMeshBytes) section.getBuffer(layer)).stellarAscent$meshBytes();
    }

    /**
     * Times drawMeasured and returns the sections the caller must still draw from their own
     * buffers. The returned list is reused and is cleared on the next call.
     */
    public ObjectList<RenderSection> draw(ClientSubLevel body, RenderType layer,
                                          ShaderInstance shader, Vector3dc origin,
                                          ObjectList<RenderSection> meshed,
                                          MeshMembership<RenderSection> membership,
                                          ObjectList<RenderSection> visible,
                                          double x, double y, double z) {
        long started = RenderWorkMeter.start();
        try {
            return drawMeasured(body, layer, shader, origin, meshed, membership, visible, x, y, z);
        } finally {
            RenderWorkMeter.end("Native batch submit", started);
        }
    }

    private ObjectList<RenderSection> drawMeasured(ClientSubLevel body, RenderType layer,
                                          ShaderInstance shader, Vector3dc origin,
                                          ObjectList<RenderSection> meshed,
                                          MeshMembership<RenderSection> membership,
                                          ObjectList<RenderSection> visible,
                                          double x, double y, double z) {
        // Layers outside the four supported ones, shaders without a CHUNK_OFFSET uniform, and runs
        // with Iris loaded skip batching entirely by handing the full visible list back.
        if (!enabled || (layer != RenderType.solid() && layer != RenderType.cutoutMipped()
                && layer != RenderType.cutout() && layer != RenderType.translucent())
                || shader.CHUNK_OFFSET == null
                || IrisCompat.isLoaded()) return visible;
        // Cells queued as oversized are split first. Any successful division resets layoutEpoch,
        // so the epoch check below regroups every section into the new cells.
        if (!pendingPartitions.isEmpty()) {
            for (AdaptiveArenaPlan.Cell<RenderType> cell : pendingPartitions) {
                if (partitions.divide(cell)) {
                    layoutEpoch = Long.MIN_VALUE;
                    RenderWorkMeter.count("Native oversized arena partitions", 1L);
                    if (Boolean.getBoolean("stellarascent.hugeClientValidation")) {
                        StellarAscent.LOGGER.info("NATIVE ARENA PARTITION: size={} childSize={} layer={} divisions={}; exact original section buffers retained throughout regrouping",
                                cell.size(), cell.size() / 2, cell.layer(), partitions.divisions());
                    }
                }
            }
            pendingPartitions.clear();
        }
        // current counts mesh uploads and structural counts membership or topology changes; both
        // are compared with the values seen on the last call to find what changed.
        long current = NativeMeshRevision.uploads(), structural = NativeMeshRevision.value();
        // With no structural change the list is empty. A null result means the history is
        // unavailable, and it forces the full regroup below.
        List<RenderSection> changedTopology = structural == topology ? List.<RenderSection>of()
                : NativeMeshRevision.meshUpdates(topology, structural);
        // Full regroup: all caches are cleared, and every meshed section is reassigned to a cell
        // for each layer in which it has compiled geometry and a snapshot. Arenas for vanished
        // cells are disposed. Surviving arenas are reconciled by refresh, and any cell that cannot
        // be mirrored incrementally goes on the dirty list.
        if (layoutEpoch != membership.epoch() || changedTopology == null) {
            layoutEpoch = membership.epoch();
            groups.clear(); keys.clear(); entries.clear(); clearedEntries(); dirty.clear(); refreshes.clear();
            for (RenderSection section : meshed) for (RenderType type : LAYERS) {
                if (!section.getCompiled().isEmpty(type) && snapshot(section, type) != null) {
                    NativeArenaKey<RenderType> k = key(section, type);
                    groups.computeIfAbsent(k, __ -> new ArrayList<>()).add(section);
                    keys.computeIfAbsent(type, __ -> new IdentityHashMap<>()).put(section, k);
                }
            }
            batches.entrySet().removeIf(e -> {
                if (groups.containsKey(e.getKey())) return false;
                dispose(e.getValue()); return true;
            });
            // refresh returns false when a cell has no arena yet or when some member cannot be
            // queued, so such cells wait for a rebuild.
            for (var e : groups.entrySet()) if (!refresh(e.getKey(), batches.get(e.getKey()), e.getValue()))
                dirty.add(e.getKey());
        } else if (structural != topology) {
            // Incremental path: only the sections reported as changed move between cells, and only
            // the cells they left or joined are reconciled.
            HashSet<NativeArenaKey<RenderType>> affected = new HashSet<>();
            for (RenderSection section : changedTopology) for (RenderType type : LAYERS) {
                IdentityHashMap<RenderSection, NativeArenaKey<RenderType>> index =
                        keys.computeIfAbsent(type, __ -> new IdentityHashMap<>());
                NativeArenaKey<RenderType> old = index.get(section);
                // A section whose membership ended, whose layer became empty, or which lost its
                // snapshot gets no new cell; identical old and new keys need no work.
                NativeArenaKey<RenderType> next = membership.contains(section)
                        && !section.getCompiled().isEmpty(type) && snapshot(section, type) != null
                        ? key(section, type) : null;
                if (Objects.equals(old, next)) continue;
                IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(type);
                // The cached draw entry is dropped before regrouping, so a draw cannot reach a
                // span in the cell the section just left.
                if (cached != null) { cached.remove(section); removedEntry(type, section); }
                if (old != null) {
                    List<RenderSection> group = groups.get(old);
                    group.remove(section); affected.add(old); index.remove(section);
                }
                if (next != null) {
                    groups.computeIfAbsent(next, __ -> new ArrayList<>()).add(section);
                    index.put(section, next); affected.add(next);
                    Batch batch = batches.get(next);
                    Span span = batch == null ? null : batch.spans.get(section);
                    // A draw entry is restored only when the layer cache already exists and the
                    // new cell's arena still holds a span for this section. Otherwise the section
                    // falls back to its own buffer until a copy lands.
                    if (cached != null && span != null) {
                        cached.put(section, new DrawEntry(batch, span,
                                (NativeMeshBytes) section.getBuffer(type)));
                        changedEntries(type);
                    }
                }
            }
            // Cells left empty lose their group, dirty mark and arena. The rest are reconciled,
            // and any failure marks them dirty.
            for (NativeArenaKey<RenderType> k : affected) {
                List<RenderSection> sections = groups.get(k);
                if (sections.isEmpty()) {
                    groups.remove(k); dirty.remove(k);
                    Batch batch = batches.remove(k); if (batch != null) dispose(batch);
                } else if (!refresh(k, batches.get(k), sections)) dirty.add(k);
            }
        }
        // The structural counter is recorded only after both paths have run, so the next call
        // diffs from here.
        topology = structural;
        // Upload changes: without a usable history every cell is refreshed. Otherwise each changed
        // section is re-queued in every layer it belongs to, and a cell that has no arena or
        // refuses a section becomes dirty.
        if (current != revision) {
            List<RenderSection> changed = NativeMeshRevision.updates(revision, current);
            if (changed == null) {
                for (var e : groups.entrySet()) if (!refresh(e.getKey(), batches.get(e.getKey()), e.getValue()))
                    dirty.add(e.getKey());
            } else for (RenderSection section : changed) for (RenderType type : LAYERS) {
                IdentityHashMap<RenderSection, NativeArenaKey<RenderType>> layerKeys = keys.get(type);
                NativeArenaKey<RenderType> k = layerKeys == null ? null : layerKeys.get(section);
                if (k == null) continue;
                Batch batch = batches.get(k);
                if (batch == null || !refreshSection(k, batch, section)) dirty.add(k);
            }
        }
        revision = current;
        // Order matters: a newly installed arena queues copies for sections that changed while it
        // was being built, and processRefreshes can drain them in the same call.
        publishBuild();
        processRefreshes();
        // At most one rebuild starts per call. It must be for a dirty cell of the layer being
        // drawn, with no staged transfer or pending build, at least 25 ms (25,000,000 ns) after
        // the last attempt. The timer advances even if rebuild returns without submitting.
        if (transfer == null && !builds.pending() && System.nanoTime() >= nextBuild) for (NativeArenaKey<RenderType> k : dirty) if (k.layer == layer) {
            rebuild(k, groups.get(k)); nextBuild = System.nanoTime() + 25_000_000L; break;
        }
        // fallback is reused across calls, so the list returned by the previous call is emptied
        // here.
        fallback.clear();
        // The first use of a layer after a clear builds its cache from every grouped section whose
        // cell has an arena holding a span for it.
        IdentityHashMap<RenderSection, DrawEntry> layerEntries = entries.computeIfAbsent(layer, type -> {
            changedEntries(type);
            var result = new IdentityHashMap<RenderSection, DrawEntry>();
            for (var e : groups.entrySet()) if (e.getKey().layer == type) {
                Batch batch = batches.get(e.getKey());
                if (batch == null) continue;
                for (RenderSection section : e.getValue()) {
                    Span span = batch.spans.get(section);
                    if (span != null) result.put(section, new DrawEntry(batch, span,
                            (NativeMeshBytes) section.getBuffer(type)));
                }
            }
            return result;
        });
        // Sampling happens before any draw, so the probe sees the same cache the loop below reads.
        probeBindings(layer, visible, layerEntries);

        // Draw lists left from an earlier call are cleared before this call's spans are collected.
        for (var e : batches.entrySet()) if (e.getKey().layer == layer) e.getValue().drawing.clear();
        // Translucent sections are drawn inside drawTranslucent in the caller's order, including
        // their direct fallbacks, so nothing is returned to the caller.
        if (layer == RenderType.translucent()) {
            drawTranslucent(body, layer, shader, origin, visible, layerEntries, x, y, z);
            return ObjectLists.emptyList();
        }
        for (RenderSection section : visible) {
            DrawEntry entry = layerEntries.get(section);
            // A section is batched only when its cached span mirrors the exact snapshot object its
            // buffer holds now. A missing entry or any newer snapshot sends it to fallback.
            if (entry == null || entry.span.source != entry.buffer.stellarAscent$meshBytes()) {
                fallback.add(section);
            } else entry.batch.drawing.add(entry.span);
        }
        fallbackSections += fallback.size(); directDraws += fallback.size();

        // Camera offset in the body's local frame, after undoing its render pose.
        Pose3dc pose = body.renderPose();
        // The pose's rotation point, taken relative to origin and rotated, is the pivot.
        // Subtracting the pivot and the camera from the pose position and then undoing the
        // rotation gives the camera offset in the body's frame; each cell corner is shifted by
        // this offset.
        Vector3d pivot = pose.orientation().transform(
                new Vector3d(pose.rotationPoint()).sub(origin));
        Vector3d position = new Vector3d(pose.position()).sub(pivot);
        Vector3d offset = pose.orientation().transformInverse(new Vector3d(position).sub(x, y, z));
        for (var e : batches.entrySet()) {
            NativeArenaKey<RenderType> k = e.getKey();
            Batch batch = e.getValue();
            ObjectArrayList<Span> spans = batch.drawing;
            // Arenas of other layers, and arenas with no visible span in this call, are skipped.
            if (k.layer != layer || spans.isEmpty()) continue;
            // Each arena stores its vertices relative to its cell corner, so one offset per arena
            // places all of its spans.
            shader.CHUNK_OFFSET.set((float) (k.x - origin.x() + offset.x),
                    (float) (k.y - origin.y() + offset.y), (float) (k.z - origin.z() + offset.z));
            shader.CHUNK_OFFSET.upload();
            batch.gpu.bind();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer counts = stack.mallocInt(spans.size());
                IntBuffer bases = stack.mallocInt(spans.size());
                PointerBuffer pointers = stack.mallocPointer(spans.size());
                // Opaque arenas keep no private index table. Every span draws from offset 0 of the
                // shared sequential quad index buffer, with its base vertex set to span.first, so
                // that buffer must cover the largest span's count.
                int largest = 0;
                for (Span span : spans) {
                    // NativeOpaqueIndexCounts maps a span's vertex count to the number of indices
                    // drawn; largest tracks the maximum for the bind below.
                    int count = NativeOpaqueIndexCounts.indices(span.source.count());
                    counts.put(count); largest = Math.max(largest, count);
                    bases.put(span.first); pointers.put(0L);
                }
                counts.flip(); bases.flip(); pointers.flip();
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                indices.bind(largest);
                // One multi-draw submits every visible span of this arena.
                GL32.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, counts, indices.type().asGLType,
                        pointers, bases);
                draws++; sectionsDrawn += spans.size();
            }
        }
        return fallback;
    }

    /**
     * Walks visible in order and merges only consecutive sections that share an arena, which keeps
     * the caller's ordering of translucent geometry. A section that cannot use its arena flushes
     * the pending run and is drawn from its own buffer at its own origin.
     */
    private void drawTranslucent(ClientSubLevel body, RenderType layer, ShaderInstance shader,
                                 Vector3dc origin, ObjectList<RenderSection> visible,
                                 IdentityHashMap<RenderSection, DrawEntry> entries,
                                 double x, double y, double z) {
        Pose3dc pose = body.renderPose();
        Vector3d pivot = pose.orientation().transform(
                new Vector3d(pose.rotationPoint()).sub(origin));
        Vector3d offset = pose.orientation().transformInverse(
                new Vector3d(pose.position()).sub(pivot).sub(x, y, z));
        Batch previous = null;
        NativeArenaKey<RenderType> previousKey = null;
        for (RenderSection section : visible) {
            DrawEntry entry = entries.get(section);
            // A section is reusable when its span mirrors the current vertex snapshot and its
            // current index table exists and matches that snapshot.
            NativeMeshBytes.Snapshot source = entry == null ? null : entry.buffer.stellarAscent$meshBytes();
            NativeMeshBytes.Indices indices = entry == null ? null : entry.buffer.stellarAscent$meshIndices();
            boolean reusable = entry != null && entry.span.source == source
                    && indices != null && indices.matches(source);
            if (!reusable) {
                if (previous != null) {
                    flushTranslucent(previousKey, previous, shader, origin, offset);
                    previous = null;
                }
                BlockPos p = section.getOrigin();
                shader.CHUNK_OFFSET.set((float) (p.getX() - origin.x() + offset.x),
                        (float) (p.getY() - origin.y() + offset.y),
                        (float) (p.getZ() - origin.z() + offset.z));
                shader.CHUNK_OFFSET.upload();
                VertexBuffer original = section.getBuffer(layer);
                original.bind();
                original.draw();
                fallbackSections++;
                directDraws++;
                continue;
            }
            // When the section's index table object has changed since the last upload, the new
            // order is written into the span's slice of the arena's element buffer before the span
            // is queued.
            if (entry.span.indices != indices) mirrorIndices(entry.batch, entry.span, indices);
            Batch batch = entry.batch;
            // Changing arena ends the current run. drawing is cleared so that spans left from an
            // earlier run cannot be submitted twice.
            if (batch != previous) {
                if (previous != null) flushTranslucent(previousKey, previous, shader, origin, offset);
                previous = batch;
                // The key is recomputed from the section; it names the same cell as the arena that
                // holds the span.
                previousKey = key(section, layer);
                batch.drawing.clear();
            }
            batch.drawing.add(entry.span);
        }
        // The last run is flushed after the loop.
        if (previous != null) flushTranslucent(previousKey, previous, shader, origin, offset);
    }

    /**
     * Copies count indices from the section's table into out, starting at out's current position.
     */
    private static void putIndices(IntBuffer out, NativeMeshBytes.Indices source, int count) {
        source.copyTo(out, count);
    }

    /**
     * Binding the arena's vertex buffer makes its element buffer current. The section's indices,
     * six per quad, are then written into that buffer starting at indexFirst ints. span.indices
     * records the uploaded table, so later draws skip the copy until the table object changes.
     */
    private static void mirrorIndices(Batch batch, Span span, NativeMeshBytes.Indices indices) {
        batch.gpu.bind();
        IntBuffer copy = MemoryUtil.memAllocInt(span.source.count() / 4 * 6);
        try {
            putIndices(copy, indices, span.source.count() / 4 * 6); copy.flip();
            indexMirrorBytes += copy.remaining() * 4L;
            GL15.glBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, span.indexFirst * 4L, copy);
            span.indices = indices;
        } finally { MemoryUtil.memFree(copy); }
    }

    /**
     * Draws the queued run using per-span index offsets into the arena's private element buffer
     * (indexFirst times 4 bytes) and base vertices at span.first, then empties the run.
     */
    private static void flushTranslucent(NativeArenaKey<RenderType> k, Batch batch,
                                         ShaderInstance shader, Vector3dc origin, Vector3dc offset) {
        ObjectArrayList<Span> spans = batch.drawing;
        if (spans.isEmpty()) return;
        shader.CHUNK_OFFSET.set((float) (k.x - origin.x() + offset.x()),
                (float) (k.y - origin.y() + offset.y()), (float) (k.z - origin.z() + offset.z()));
        shader.CHUNK_OFFSET.upload();
        batch.gpu.bind();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer counts = stack.mallocInt(spans.size());
            IntBuffer bases = stack.mallocInt(spans.size());
            PointerBuffer pointers = stack.mallocPointer(spans.size());
            for (Span span : spans) {
                // Example: a 12-vertex span at first 8 draws 18 indices starting at byte 48 of the
                // element buffer.
                counts.put(span.source.count() / 4 * 6); bases.put(span.first); pointers.put(span.indexFirst * 4L);
            }
            counts.flip(); bases.flip(); pointers.flip();
            GL32.glMultiDrawElementsBaseVertex(GL11.GL_TRIANGLES, counts, GL11.GL_UNSIGNED_INT,
                    pointers, bases);
            draws++; sectionsDrawn += spans.size(); translucentDraws++; translucentSections += spans.size();
            spans.clear();
        }
    }

    /**
     * Reconciles an installed arena with its cell. Spans of sections no longer keyed to this cell
     * release their slots, cache entries and queued copies. The reserve is then re-charged, and
     * the whole arena is retired if the budget refuses. Finally every current member is queued.
     * Returns false when there is no arena or when any member cannot be mirrored.
     */
    private boolean refresh(NativeArenaKey<RenderType> key, Batch batch, List<RenderSection> sections) {
        if (batch == null) return false;
        IdentityHashMap<RenderSection, NativeArenaKey<RenderType>> live = keys.get(key.layer);
        for (var iterator = batch.spans.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (live == null || !key.equals(live.get(entry.getKey()))) {
                RenderSection section = entry.getKey(); Span span = entry.getValue();
                // Allocator units are quads: the first slot is first / 4 and the length is
                // capacity / 4.
                batch.slots.release(span.first / 4, span.capacity / 4);
                iterator.remove();
                IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(key.layer);
                if (cached != null) { cached.remove(section); removedEntry(key.layer, section); }
                refreshes.remove(new RefreshAddress(key, section));
            }
        }
        if (!accountReserve(batch)) { retire(key, batch); return false; }
        boolean possible = true;
        // Every member is queued even after one fails, so the others still get copied while the
        // cell waits for a rebuild.
        for (RenderSection section : sections) possible &= refreshSection(key, batch, section);
        return possible;
    }

    /**
     * Decides whether a section can be mirrored in place. Snapshots that are null, shorter than
     * one quad, or not a whole number of quads are refused. A span already holding this snapshot
     * is done, and with appends disabled a new or larger span is refused. Otherwise a copy keyed
     * by cell and section is queued; putting an existing key again replaces the value but keeps
     * the key's original position in the queue.
     */
    private boolean refreshSection(NativeArenaKey<RenderType> key, Batch batch,
                                   RenderSection section) {
        Span span = batch.spans.get(section);
        NativeMeshBytes.Snapshot source = snapshot(section, key.layer);
        if (source == null || source.count() < 4 || source.count() % 4 != 0) return false;
        if (span != null && span.source == source) return true;
        if (!APPENDS && (span == null || source.count() > span.capacity)) return false;
        // The replay owns exactly its newest source; older queued entries disappear superseded.
        refreshes.put(new RefreshAddress(key, section), new Refresh(key, batch, section, span));
        return true;
    }

    /** Per-frame time budget for queued mirror copies. */
    private final FrameWorkBudget refreshBudget = new FrameWorkBudget(750_000L);

    /**
     * A queued copy remembers the arena and span it was queued against, so processRefreshes can
     * skip it if either was replaced.
     */
    record Refresh(NativeArenaKey<RenderType> key, Batch batch, RenderSection section, Span span) {}
    private record RefreshAddress(NativeArenaKey<RenderType> key, RenderSection section) {}
    // A section needs one mirror replay; its newest snapshot supersedes older queued uploads.
    private final LinkedHashMap<RefreshAddress, Refresh> refreshes = new LinkedHashMap<>();
    /**
     * Native staging buffer reused across copies; it grows on demand and is freed in close.
     */
    private ByteBuffer refreshStorage;
    private void processRefreshes() {
        processRefreshes(refreshBudget, !REFERENCE_REFRESH);
    }

    /**
     * Pops queued copies oldest first while the frame budget allows, and each must still match the
     * installed arena, the section's cell and its span, or it is dropped. A failed copy marks the
     * cell dirty. After a successful copy into a dirty cell, the code checks whether the whole
     * arena is now current, so the dirty mark can be removed without a rebuild. That check runs at
     * once in reference mode, or once per arena after the loop in batched mode.
     */
    private void processRefreshes(FrameWorkBudget budget, boolean batched) {
        long frame = StellarRenderClock.frameId();
        RefreshCurrentChecks<NativeArenaKey<RenderType>, Batch> checks = null;
        while (!refreshes.isEmpty() && budget.allow(frame, System.nanoTime())) {
            var iterator = refreshes.values().iterator();
            Refresh refresh = iterator.next();
            iterator.remove();
            NativeArenaKey<RenderType> key = refresh.key;
            Batch batch = refresh.batch;
            RenderSection section = refresh.section;
            Span span = refresh.span;
            var layerKeys = keys.get(key.layer);
            // A replaced arena, a section that moved cells, or a replaced span makes this copy
            // obsolete.
            if (batches.get(key) != batch || layerKeys == null || !key.equals(layerKeys.get(section))
                    || batch.spans.get(section) != span) continue;
            if (!copySection(key, batch, section, span)) { dirty.add(key); appendFailures++;
                if (checks != null) checks.failed(key, batch); continue; }
            if (dirty.contains(key)) {
                // Reference mode scans the whole arena after every successful copy into a dirty
                // cell.
                if (!batched) {
                    if (current(key, batch, true)) dirty.remove(key);
                } else {
                    // Batched mode defers the current() scan. Copied and failed arenas are
                    // reported to RefreshCurrentChecks, whose finish method runs the check per
                    // arena and updates dirty.
                    if (checks == null) checks = new RefreshCurrentChecks<>();
                    checks.copied(key, batch);
                }
            }
        }
        if (checks != null) checks.finish(batches, dirty,
                (key, batch) -> current(key, batch, true));
    }

    /**
     * Copies one section's current snapshot into its arena. A new span allocates slots, and an
     * existing one is resized, which may move it; a negative slot means there is no room. The
     * reserve is re-charged before any bytes move. The vertices are then translated to
     * cell-relative positions in refreshStorage and written at the slot's byte offset, and only
     * after that does the span take the new snapshot and position.
     */
    private boolean copySection(NativeArenaKey<RenderType> key, Batch batch, RenderSection section,
                                Span span) {
        NativeMeshBytes.Snapshot source = snapshot(section, key.layer);
        if (source == null || source.count() < 4 || source.count() % 4 != 0) return false;
        if (span != null && span.source == source) return true;
        // previous and first describe the old slot in vertices; a missing span is treated as
        // capacity 0.
        int previous = span == null ? 0 : span.capacity;
        int first = span == null ? -1 : span.first;
        // Example: an 8-vertex span receiving a 12-vertex snapshot resizes from 2 to 3 quads and
        // counts as an append. A 4-vertex snapshot would shrink it to 1 quad and would not count
        // as an append.
        int slot; boolean append = span == null || source.count() > previous;
        if (!APPENDS && append) return false;
        if (span == null) slot = batch.slots.allocate(source.count() / 4);
        else slot = batch.slots.resize(first / 4, previous / 4, source.count() / 4);
        // A full range fails this copy; exceeding the global reserve retires the whole arena.
        if (slot < 0) return false;
        // The reserve is checked after the slot has changed size, so a grown slot that pushes the
        // shared budget over the limit retires this arena.
        if (!accountReserve(batch)) { retire(key, batch); return false; }
        long started = RenderWorkMeter.start();
        int size = source.vertices().length;
        // Growth doubles the old capacity, up to MAX_VERTEX_BYTES, but never below the needed
        // size. With 4096 bytes held, a 6000-byte snapshot gets 8192 and a 10000-byte one gets
        // 10000.
        if (refreshStorage == null || refreshStorage.capacity() < size) {
            int capacity = Math.max(size, refreshStorage == null ? 4096
                    : Math.min(MAX_VERTEX_BYTES, refreshStorage.capacity() * 2));
            ByteBuffer larger = MemoryUtil.memAlloc(capacity).order(ByteOrder.nativeOrder());
            if (refreshStorage != null) MemoryUtil.memFree(refreshStorage);
            refreshStorage = larger;
        }
        ByteBuffer bytes = refreshStorage;
        // Only the snapshot's bytes are used; clear resets the position before the limit is set.
        bytes.clear(); bytes.limit(size);
        try {
            bytes.put(source.vertices()).flip();
            // Positions are shifted from section-local to cell-local before the upload.
            translate(bytes, 0, source.count(), section, key);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) batch.gpu)
                    .stellarAscent$vertexBufferId());
            // The byte offset is the slot in quads times four vertices times the vertex size.
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER,
                    slot * 4L * DefaultVertexFormat.BLOCK.getVertexSize(), bytes);
            // Publish the exact snapshot only after the whole translated span is in GPU memory.
            if (span == null) { span = new Span(source, slot * 4); batch.spans.put(section, span); }
            else {
                // resizedUpdates counts copies whose vertex count differs from the previous
                // snapshot, including copies into spans whose source was cleared.
                if (span.source == null || span.source.count() != source.count()) resizedUpdates++;
                if (span.first != slot * 4) relocatedSpans++;
                // slot * 6 equals first / 4 * 6, which keeps the index offset aligned with the
                // moved vertices.
                span.first = slot * 4; span.indexFirst = slot * 6;
                span.capacity = source.count(); span.source = source;
            }
            // Clearing indices makes drawTranslucent upload the section's index table before the
            // span is next drawn.
            span.indices = null; updates++;
            vertexMirrorBytes += size;
            if (append) {
                appends++;
                appendBytes += size;
            }
            // The draw cache is updated only if it exists for this layer; a missing cache is later
            // rebuilt lazily from the spans.
            IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(key.layer);
            if (cached != null) {
                cached.put(section, new DrawEntry(batch, span,
                        (NativeMeshBytes) section.getBuffer(key.layer)));
                changedEntries(key.layer);
            }
        } finally { RenderWorkMeter.end("Native buffer updates", started); }
        return true;
    }

    private boolean current(NativeArenaKey<RenderType> key, Batch batch) {
        return current(key, batch, false);
    }

    /**
     * An arena is current when its span count equals the cell's member count and every member's
     * span holds that member's present snapshot. visited counts the members checked up to the
     * first mismatch and feeds the refresh scan probe.
     */
    private boolean current(NativeArenaKey<RenderType> key, Batch batch, boolean refreshing) {
        List<RenderSection> sections = groups.get(key);
        boolean result = sections != null && sections.size() == batch.spans.size();
        int visited = 0;
        if (result) for (RenderSection section : sections) {
            visited++;
            Span span = batch.spans.get(section);
            if (span == null || span.source != snapshot(section, key.layer)) {
                result = false; break;
            }
        }
        if (CURRENT_PROBE && refreshing) {
            refreshCurrentScans++;
            refreshCurrentSections += visited;
            RenderWorkMeter.count("Native refresh current scans", 1L);
            RenderWorkMeter.count("Native refresh current sections", visited);
        }
        return result;
    }

    /**
     * Charges the arena's unused slots to the shared reserve. It fails when
     * MeshReserveBudget.bounded rejects the hole ratio, in which case replace is not called, or
     * when RESERVE.replace refuses the new charge. The first success adds the arena's capacity and
     * used bytes to the resident totals. Later successes shift the live bytes by the change in
     * reserve, so resident capacity minus live bytes stays equal to the retained reserve.
     */
    private static boolean accountReserve(Batch batch) {
        // Example: a capacity of 100 quads with 60 used gives a charge of 40 units. When 70 become
        // used, the charge drops to 30 units and live bytes grow by 10 units.
        long next = (long) batch.slots.unused() * batch.unitBytes;
        // The hole bound is per arena; RESERVE is the shared total across all layers.
        if (!MeshReserveBudget.bounded(batch.slots.used(), batch.slots.capacity())
                || !RESERVE.replace(batch.reserve, next)) return false;
        if (!batch.accounted) {
            residentCapacityBytes += (long) batch.slots.capacity() * batch.unitBytes;
            residentLiveBytes += (long) batch.slots.used() * batch.unitBytes;
            batch.accounted = true;
        } else residentLiveBytes += batch.reserve - next;
        batch.reserve = next;
        peakCapacityBytes = Math.max(peakCapacityBytes, residentCapacityBytes);
        peakReserveBytes = Math.max(peakReserveBytes, RESERVE.retained());
        return true;
    }

    /**
     * Returns the arena's charge to RESERVE, removes its capacity and its live bytes (capacity
     * minus reserve) from the resident totals, and closes its GPU buffer. spans is left intact, so
     * callers that need it empty clear it themselves.
     */
    private static void dispose(Batch batch) {
        if (batch.accounted) {
            RESERVE.replace(batch.reserve, 0L);
            residentCapacityBytes -= (long) batch.slots.capacity() * batch.unitBytes;
            residentLiveBytes -= (long) batch.slots.capacity() * batch.unitBytes - batch.reserve;
            batch.accounted = false; batch.reserve = 0L;
        }
        batch.gpu.close(); batch.drawing.clear();
    }

    /**
     * Drops an arena that no longer fits the budget, provided it is still the installed one. Its
     * cache entries and queued copies are removed, its buffer is closed, and the cell is marked
     * dirty so a rebuild sized within the budget can replace it.
     */
    private void retire(NativeArenaKey<RenderType> key, Batch batch) {
        if (batches.get(key) != batch) return;
        batches.remove(key);
        removeEntries(key, batch);
        refreshes.values().removeIf(refresh -> refresh.batch == batch);
        dispose(batch); batch.spans.clear();
        reserveRetirements++; dirty.add(key);
    }

    /**
     * Removes the cached entries of this arena's sections, but only those still pointing at this
     * arena, so entries already moved to a newer arena survive.
     */
    private void removeEntries(NativeArenaKey<RenderType> key, Batch batch) {
        IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(key.layer);
        if (cached == null) return;
        for (RenderSection section : batch.spans.keySet()) {
            DrawEntry entry = cached.get(section);
            if (entry != null && entry.batch == batch) {
                cached.remove(section); removedEntry(key.layer, section);
            }
        }
    }

    /**
     * Adds the offset of the section origin from the cell corner to the three floats at the start
     * of each vertex. Example: a section at x 48 in a cell whose corner is at x 32 shifts every x
     * by 16.
     */
    private static void translate(ByteBuffer data, int cursor, int count, RenderSection section,
                                  NativeArenaKey<RenderType> key) {
        BlockPos p = section.getOrigin();
        int dx = p.getX() - key.x, dy = p.getY() - key.y, dz = p.getZ() - key.z;
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        for (int i = 0; i < count; i++) {
            int at = cursor + i * stride;
            data.putFloat(at, data.getFloat(at) + dx);
            data.putFloat(at + 4, data.getFloat(at + 4) + dy);
            data.putFloat(at + 8, data.getFloat(at + 8) + dz);
        }
    }

    /**
     * Values captured on the render thread for the worker: the snapshot and index table at submit
     * time, plus the section's integer offset within the cell. The worker uses the section itself
     * only as a map key.
     */
    private record BuildSection(RenderSection section, NativeMeshBytes.Snapshot source,
                NativeMeshBytes.Indices indices, int x, int y, int z) {}
    /**
     * Worker result: pooled vertex arrays and, for staged translucent builds, packed index arrays;
     * the spans laid out back to back from vertex 0; and the total vertex count. Only count times
     * the vertex size bytes of the vertex array are read.
     */
    private record Built(NativeArenaKey<RenderType> key,
            byte[] vertices, byte[] indices, Map<RenderSection, Span> spans, int count, boolean translucent) {}
    /**
     * Holds at most one outstanding build from this instance, since rebuild returns early while
     * pending() is true.
     */
    private final AsyncEphemeris<Built> builds = new AsyncEphemeris<>();
    /**
     * The single staged upload in progress, if any; while it exists, no new build is polled or
     * started.
     */
    private Transfer transfer;
    /**
     * Set on instances made by fixture so the per-frame publish path leaves transfers to the
     * validation code.
     */
    private boolean stagedFixture;
    /**
     * Set once validateStagedUploads has passed, so the check runs only once per instance.
     */
    private boolean stagedProved;

    /**
     * Ties a finished build to its staged upload and its chosen capacity in quads. close is
     * idempotent and returns the pooled arrays even when closing the upload throws.
     */
    private static final class Transfer implements AutoCloseable {
        final Built built;
        final int capacity;
        final StagedVertexUpload upload;
        private boolean released;

        Transfer(Built built, int capacity, StagedVertexUpload upload) {
            this.built = built; this.capacity = capacity; this.upload = upload;
        }

        @Override
        public void close() {
            if (released) return;
            released = true;
            try {
                upload.close();
            } finally {
                releaseBuilt(built);
            }
        }
    }

    /**
     * Returns a build's pooled arrays; the index array is absent for opaque builds and for
     * non-staged builds.
     */
    private static void releaseBuilt(Built built) {
        COPY_STORAGE.release(built.vertices);
        if (built.indices != null) COPY_STORAGE.release(built.indices);
    }

    /**
     * Starts a background build of a whole cell. Every member is captured first, and an invalid
     * snapshot or a translucent member without a matching index table abandons the attempt and
     * leaves the cell dirty. The worker copies the vertices back to back, translates them to cell
     * space, and for staged translucent builds packs the index tables. The dirty mark is removed
     * only when the submission is accepted.
     */
    private void rebuild(NativeArenaKey<RenderType> key, List<RenderSection> sections) {
        // Only one build or transfer may be in flight; a null group means the cell has vanished.
        if (transfer != null || builds.pending() || sections == null) return;
        int bytes = 0, vertices = 0;
        ArrayList<BuildSection> input = new ArrayList<>(sections.size());
        boolean translucent = key.layer == RenderType.translucent();
        for (RenderSection section : sections) {
            NativeMeshBytes.Snapshot source = snapshot(section, key.layer);
            if (source == null || source.count() < 4 || source.count() % 4 != 0) return;
            // Written as a subtraction so the running total cannot overflow. A group that would
            // pass 32 MiB queues its cell for division, unless the cell is already 16 or smaller,
            // and the build is abandoned.
            if (source.vertices().length > MAX_VERTEX_BYTES - bytes) {
                AdaptiveArenaPlan.Cell<RenderType> crowded = cell(key.layer, key.x, key.y, key.z);
                if (crowded.size() > 16) pendingPartitions.add(crowded);
                return;
            }
            NativeMeshBytes.Indices indices = translucent
                    ? ((NativeMeshBytes) section.getBuffer(key.layer)).stellarAscent$meshIndices() : null;
            if (translucent && (indices == null || !indices.matches(source))) return;
            BlockPos origin = section.getOrigin();
            input.add(new BuildSection(section, source, indices,
                    origin.getX() - key.x, origin.getY() - key.y, origin.getZ() - key.z));
            bytes += source.vertices().length; vertices += source.count();
        }
        // A group with no vertex bytes submits nothing and stays dirty.
        if (bytes == 0) return;
        final int byteCount = bytes, vertexCount = vertices;
        if (builds.submit(() -> {
                    // The vertex array is borrowed from the pool on the worker thread and is owned
                    // by the Built from then on.
                    byte[] copied = COPY_STORAGE.acquire(byteCount);
                    ByteBuffer data = ByteBuffer.wrap(copied).order(ByteOrder.nativeOrder());
                    byte[] indexBytes = null;
                    try {
                        var spans = new IdentityHashMap<RenderSection, Span>();
                        int cursor = 0, stride = DefaultVertexFormat.BLOCK.getVertexSize();
                        for (BuildSection section : input) {
                            NativeMeshBytes.Snapshot source = section.source;
                            // Each span starts where the previous section ended, so span.first is
                            // the running byte cursor divided by the vertex stride.
                            Span span = new Span(source, cursor / stride);
                            span.indices = section.indices;
                            spans.put(section.section, span);
                            System.arraycopy(source.vertices(), 0, copied, cursor, source.vertices().length);
                            for (int i = 0; i < source.count(); i++) {
                                int at = cursor + i * stride;
                                data.putFloat(at, data.getFloat(at) + section.x);
                                data.putFloat(at + 4, data.getFloat(at + 4) + section.y);
                                data.putFloat(at + 8, data.getFloat(at + 8) + section.z);
                            }
                            cursor += source.vertices().length;
                        }
                        if (STAGED && translucent) {
                            // Opaque arenas draw by filling sequential quad indices, so no
                            // private table exists for them; only water keeps the GPU EBO.
                            indexBytes = COPY_STORAGE.acquire(NativeArenaIndexPacking.bytes(vertexCount));
                            var parts = new ArrayList<NativeArenaIndexPacking.Part>(spans.size());
                            for (Span span : spans.values())
                                parts.add(new NativeArenaIndexPacking.Part(
                                        span.first, span.source.count(), span.indices));
                            NativeArenaIndexPacking.write(parts, vertexCount, indexBytes);
                        }
                        return new Built(key, copied, indexBytes, spans, vertexCount, translucent);
                    } catch (RuntimeException | Error failure) {
                        // On failure, both borrowed arrays go back to the pool before the error
                        // propagates.
                        COPY_STORAGE.release(copied);
                        if (indexBytes != null) COPY_STORAGE.release(indexBytes);
                        throw failure;
                    }
                })) dirty.remove(key);
    }

    /**
     * Installs a finished build. Fixture instances do nothing here, and the staged path advances
     * or starts a transfer. Otherwise one polled build is installed synchronously and its pooled
     * arrays are released in every case, with the timer ended even if the release throws.
     */
    private void publishBuild() {
        if (stagedFixture) return;
        if (STAGED) {
            long started = RenderWorkMeter.start();
            try { publishStagedBuild(); } finally { RenderWorkMeter.end("Native arena publish", started); }
            return;
        }
        Built built = builds.poll();
        if (built == null) return;
        long started = RenderWorkMeter.start();
        try { publishBuild(built); } finally {
            try { releaseBuilt(built); } finally { RenderWorkMeter.end("Native arena publish", started); }
        }
    }

    /**
     * Decides whether a finished build should be dropped. A cell that no longer exists drops it,
     * and an arena that is already current drops it and clears the dirty mark. A build none of
     * whose sections still belongs to the cell is dropped and leaves the cell dirty; otherwise the
     * build is still worth installing.
     */
    private boolean obsolete(Built built) {
        if (!groups.containsKey(built.key)) return true;
        Batch existing = batches.get(built.key);
        if (existing != null && current(built.key, existing)) {
            dirty.remove(built.key);
            return true;
        }
        var liveKeys = keys.get(built.key.layer);
        if (liveKeys != null) for (RenderSection section : built.spans.keySet()) {
            if (built.key.equals(liveKeys.get(section))) return false;
        }
        dirty.add(built.key);
        return true;
    }

    /**
     * Chooses the staged arena capacity in quads, or returns -1. live counts the quads of built
     * sections still in the cell. desired comes from MeshReserveBudget when appends are on, or is
     * the exact built quad count when they are off. affordable caps it by the budget still free.
     * The result must hold every built quad and keep the holes bounded.
     */
    private int stagedCapacity(Built built) {
        var liveKeys = keys.get(built.key.layer);
        int live = 0;
        if (liveKeys != null) for (var entry : built.spans.entrySet()) {
            if (built.key.equals(liveKeys.get(entry.getKey()))) live += entry.getValue().capacity / 4;
        }
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        int unitBytes = stride * 4 + (built.translucent ? 24 : 0);
        int maximum = MAX_VERTEX_BYTES / (stride * 4);
        int desired = APPENDS ? MeshReserveBudget.preferredCapacity(live, maximum) : built.count / 4;
        // Example: with 100 live quads and room in RESERVE for 10 more quad units, affordable is
        // 110, even if desired is larger.
        int affordable = (int) Math.min(maximum,
                live + (67108864L - RESERVE.retained()) / unitBytes);
        int capacity = Math.min(desired, affordable);
        return capacity >= built.count / 4 && MeshReserveBudget.bounded(live, capacity)
                ? capacity : -1;
    }

    /**
     * Turns a build into a staged transfer unless it is obsolete or no capacity fits. In that case
     * the cell is marked dirty, null is returned, and the caller releases the build.
     */
    private Transfer createTransfer(Built built) {
        if (obsolete(built)) return null;
        int capacity = stagedCapacity(built);
        if (capacity < 0) { dirty.add(built.key); return null; }
        int vertices = capacity * 4;
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        int largest = 0;
        for (Span span : built.spans.values()) largest = Math.max(largest, span.source.count());
        // Opaque arenas ask the upload for sequential indices sized by NativeOpaqueIndexCounts.
        // Translucent arenas get none; instead they get their packed index bytes and a private
        // element buffer of capacity times 24 bytes.
        int genericIndices = built.translucent ? 0
                : NativeOpaqueIndexCounts.publication(false, capacity, largest);
        int indexBytes = built.translucent ? NativeArenaIndexPacking.bytes(built.count) : 0;
        // Vertex storage covers capacity * 4 vertices, but source bytes are supplied for only
        // built.count vertices.
        return new Transfer(built, capacity, new StagedVertexUpload(DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, VertexFormat.IndexType.INT, vertices, genericIndices,
                built.vertices, built.count * stride, vertices * stride,
                built.indices, indexBytes, built.translucent ? capacity * 24 : 0));
    }

    /**
     * Advances the staged pipeline by one step per call. With no transfer, one finished build is
     * polled and turned into a transfer, and the build is released if that fails. A transfer whose
     * cell has vanished is aborted. Otherwise the upload is pumped and, once it reports
     * completion, installed; any exception aborts the transfer and is rethrown.
     */
    private void publishStagedBuild() {
        if (transfer == null) {
            Built built = builds.poll();
            if (built == null) return;
            Transfer created = null;
            try {
                created = createTransfer(built);
                transfer = created;
            } finally { if (created == null) releaseBuilt(built); }
        }
        if (transfer == null) return;
        Transfer active = transfer;
        if (!groups.containsKey(active.built.key)) {
            abortTransfer();
            return;
        }
        try {
            if (!active.upload.pump()) return;
            finishTransfer(active);
        } catch (RuntimeException | Error failure) {
            abortTransfer();
            throw failure;
        }
    }

    /**
     * Installs a completed transfer after re-checking that it is still owned, still fresh and
     * still within the hole bound. The GPU buffer is taken from the upload. Whether it was
     * installed is judged by identity with the arena now stored for the cell, and a buffer that
     * was not installed is closed. The transfer field is cleared and the payload released in every
     * case.
     */
    private void finishTransfer(Transfer active) {
        // Completion alone is not ownership: re-check freshness before installing.
        if (transfer != active || !active.upload.complete())
            throw new IllegalStateException("Unpublished native transfer is incomplete or no longer owned");
        // A build that has gone stale or now exceeds the hole bound is aborted, which leaves the
        // old arena, if any, in place.
        if (obsolete(active.built) || !stagedInstallable(active)) { abortTransfer(); return; }
        VertexBuffer gpu = active.upload.takeGpu();
        boolean installed = false;
        try {
            installStaged(active, gpu);
        } finally {
            installed = batches.get(active.built.key) != null
                    && batches.get(active.built.key).gpu == gpu;
            try {
                // A GPU buffer that was not installed is deleted here.
                if (installed) stagedBuilds++;
                else gpu.close();
            } finally {
                transfer = null;
                active.close();
            }
        }
    }

    /**
     * Recomputes the live quads from current membership and rejects any capacity whose holes would
     * fail MeshReserveBudget.bounded, marking the cell dirty.
     */
    private boolean stagedInstallable(Transfer active) {
        Built built = active.built;
        var liveKeys = keys.get(built.key.layer);
        int live = 0;
        if (liveKeys != null) for (var entry : built.spans.entrySet()) {
            if (built.key.equals(liveKeys.get(entry.getKey()))) live += entry.getValue().capacity / 4;
        }
        if (!MeshReserveBudget.bounded(live, active.capacity)) {
            dirty.add(built.key);
            return false;
        }
        return true;
    }

    /**
     * Builds the new arena from the transfer. Spans of departed sections are dropped and their
     * slots are never claimed; the remaining spans are claimed and the reserve is charged. Only
     * then is the old arena replaced: its cache entries are swapped, its queued copies discarded,
     * and the arena disposed.
     */
    private void installStaged(Transfer active, VertexBuffer gpu) {
        long started = RenderWorkMeter.start();
        Built built = active.built;
        NativeArenaKey<RenderType> key = built.key;
        var liveKeys = keys.get(key.layer);
        var spans = built.spans;
        try {
            spans.keySet().removeIf(section -> liveKeys == null || !key.equals(liveKeys.get(section)));
            Batch batch = new Batch(gpu, spans, active.capacity, built.translucent);
            for (Span span : spans.values()) batch.slots.claim(span.first / 4, span.capacity / 4);
            // If the budget refuses, the cell stays dirty and nothing is installed; finishTransfer
            // then closes the buffer.
            if (!accountReserve(batch)) {
                dirty.add(key);
                return;
            }
            Batch previous = batches.put(key, batch);
            replaceEntries(key, previous, batch);
            if (previous != null) {
                refreshes.values().removeIf(refresh -> refresh.batch == previous);
                dispose(previous);
            }
            rebuilds++;
            arenaVertexBytes += active.capacity * 4L * DefaultVertexFormat.BLOCK.getVertexSize();
            if (built.translucent) arenaIndexBytes += active.capacity * 24L;
            // Catch exact snapshots that completed while the arena waited to install.
            if (!refresh(key, batch, groups.get(key))) dirty.add(key);
        } finally { RenderWorkMeter.end("Native arena bookkeeping", started); }
    }

    /**
     * Clears the field before closing, so a throwing close cannot leave the transfer installed,
     * and counts the abort only when a transfer existed.
     */
    private void abortTransfer() {
        Transfer abandoned = transfer;
        transfer = null;
        if (abandoned != null) {
            stagedAborts++;
            abandoned.close();
        }
    }

    /**
     * Synchronous installation used when staging is off. It re-checks freshness and sizes the
     * capacity with the same formula as stagedCapacity. It then uploads the vertices plus a zeroed
     * tail in one call, writes the translucent index tables into a freshly sized element buffer,
     * and swaps arenas the way installStaged does.
     */
    private void publishBuild(Built built) {
        // A membership change races the worker. Never retain a disconnected section.
        if (!groups.containsKey(built.key)) return;
        Batch existing = batches.get(built.key);
        if (existing != null && current(built.key, existing)) { dirty.remove(built.key); return; }
        // Publish only while at least one built section still belongs to this cell.
        var liveKeys = keys.get(built.key.layer);
        boolean retained = false;
        if (liveKeys != null) for (RenderSection section : built.spans.keySet()) {
            if (built.key.equals(liveKeys.get(section))) { retained = true; break; }
        }
        if (!retained) { dirty.add(built.key); return; }
        int count = built.count;
        int bytes = count * DefaultVertexFormat.BLOCK.getVertexSize();
        boolean translucent = built.translucent;
        Map<RenderSection, Span> spans = built.spans;
        NativeArenaKey<RenderType> key = built.key;
        // liveKeys is non-null here, because retained could only be set while reading from it.
        int live = 0;
        for (var entry : spans.entrySet()) if (key.equals(liveKeys.get(entry.getKey())))
            live += entry.getValue().capacity / 4;
        int unitBytes = DefaultVertexFormat.BLOCK.getVertexSize() * 4 + (translucent ? 24 : 0);
        int maximum = MAX_VERTEX_BYTES / (DefaultVertexFormat.BLOCK.getVertexSize() * 4);
        int desired = APPENDS ? MeshReserveBudget.preferredCapacity(live, maximum) : count / 4;
        int affordable = (int) Math.min(maximum,
                live + (67108864L - RESERVE.retained()) / unitBytes);
        int capacity = Math.min(desired, affordable);
        // If no capacity fits, the cell is left dirty for a later attempt.
        if (capacity < count / 4 || !MeshReserveBudget.bounded(live, capacity)) {
            dirty.add(built.key);
            return;
        }
        int capacityVertices = capacity * 4;
        int capacityBytes = capacityVertices * DefaultVertexFormat.BLOCK.getVertexSize();
        int largestSection = 0; for (Span span : spans.values()) largestSection = Math.max(largestSection, span.source.count());
        // The index count passed to the upload comes from NativeOpaqueIndexCounts, given the arena
        // kind, the capacity and the largest section.
        int uploadIndices = NativeOpaqueIndexCounts.publication(translucent, capacity, largestSection);
        long stagingStarted = RenderWorkMeter.start(), bookkeepingStarted = 0L;
        try (ByteBufferBuilder storage = new ByteBufferBuilder(capacityBytes)) {
            // The staging memory covers the full capacity, while built.vertices supplies only the
            // leading bytes.
            long address = storage.reserve(capacityBytes);
            MemoryUtil.memByteBuffer(address, bytes).put(built.vertices, 0, bytes);
            // Zero the unused reserve tail.
            if (capacityBytes > bytes) MemoryUtil.memSet(address + bytes, 0, capacityBytes - bytes);
            RenderWorkMeter.end("Native arena staging", stagingStarted); stagingStarted = 0L;
            VertexBuffer gpu;
            long uploadStarted = RenderWorkMeter.start();
            try {
                gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
                // uploadingBatch brackets exactly the upload call.
                gpu.bind(); uploadingBatch = true;
                try { gpu.upload(new MeshData(storage.build(), new MeshData.DrawState(
                        DefaultVertexFormat.BLOCK, capacityVertices, uploadIndices,
                        VertexFormat.Mode.QUADS, VertexFormat.IndexType.INT))); }
                finally { uploadingBatch = false; }
                // Translucent arenas replace the element buffer with one sized for capacity * 6
                // ints and write the concatenated section tables at its start.
                if (translucent) {
                    IntBuffer indices = MemoryUtil.memAllocInt(count / 4 * 6);
                    try {
                        var ordered = new ArrayList<>(spans.values());
                        // Spans are sorted by first because they lie back to back from vertex 0,
                        // so concatenating their tables in that order puts each one at its
                        // indexFirst. Example: spans at 0 with 8 vertices and at 8 with 4 vertices
                        // get their tables at 0 and 12.
                        ordered.sort(java.util.Comparator.comparingInt(span -> span.first));
                        // The loop body is only putIndices; flip runs once, after every table has
                        // been written.
                        for (Span span : ordered)
                            putIndices(indices, span.indices, span.source.count() / 4 * 6); indices.flip();
                        GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER,
                                ((NativeMeshBytes) gpu).stellarAscent$indexBufferId());
                        GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER,
                                capacity * 6L * 4L, GL15.GL_DYNAMIC_DRAW);
                        GL15.glBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, 0, indices);
                    } finally { MemoryUtil.memFree(indices); }
                }
            } finally { RenderWorkMeter.end("Native arena upload", uploadStarted); }
            // Cell membership may have changed meanwhile; keep only spans still in this cell.
            bookkeepingStarted = RenderWorkMeter.start();
            // Spans of sections that left the cell during the upload are dropped. Their slots are
            // not claimed, so they stay free.
            spans.keySet().removeIf(section -> liveKeys == null || !key.equals(liveKeys.get(section)));
            Batch batch = new Batch(gpu, spans, capacity, translucent);
            for (Span span : spans.values()) batch.slots.claim(span.first / 4, span.capacity / 4);
            // A budget refusal closes the buffer that was just uploaded and leaves the cell dirty.
            if (!accountReserve(batch)) {
                gpu.close();
                dirty.add(key);
                return;
            }
            Batch previous = batches.put(key, batch);
            replaceEntries(key, previous, batch);
            if (previous != null) {
                refreshes.values().removeIf(refresh -> refresh.batch == previous);
                dispose(previous);
            }
            rebuilds++; arenaVertexBytes += capacityBytes;
            if (translucent) arenaIndexBytes += capacity * 6L * 4L;
            // Copy only current snapshots after the new array exists; retired spans are skipped.
            if (!refresh(key, batches.get(key), groups.get(key))) dirty.add(key);
        } finally {
            RenderWorkMeter.end("Native arena staging", stagingStarted);
            RenderWorkMeter.end("Native arena bookkeeping", bookkeepingStarted);
        }
    }

    /**
     * Drops every section that is not in resident from the groups, keys, caches, arenas and copy
     * queue. Staged work is cancelled first and its payloads are returned, and an empty resident
     * list closes everything. Arenas left empty or refused by the budget are disposed, dirty keeps
     * only cells that still have groups, and layoutEpoch is reset so the next draw regroups from
     * scratch.
     */
    public void resized(ObjectList<RenderSection> resident) {
        if (STAGED) {
            abortTransfer();
            builds.invalidate(NativeTerrainBatches::releaseBuilt);
        }
        layoutResizes++;
        layoutEpoch = Long.MIN_VALUE; fallback.clear(); clearedEntries();
        if (resident.isEmpty()) {
            // No resident sections remain, so every arena retires.
            retiredResizeArenas += batches.size(); close(); return;
        }
        // An identity set, because sections are compared by object identity throughout. It starts
        // as every section known anywhere and ends as the sections that are not resident.
        var retired = java.util.Collections.newSetFromMap(new IdentityHashMap<RenderSection, Boolean>());
        for (List<RenderSection> group : groups.values()) retired.addAll(group);
        for (Batch batch : batches.values()) retired.addAll(batch.spans.keySet());
        for (var index : entries.values()) retired.addAll(index.keySet());
        for (RenderSection section : resident) retired.remove(section);
        for (List<RenderSection> group : groups.values()) group.removeIf(retired::contains);
        groups.values().removeIf(List::isEmpty);
        for (var index : keys.values()) index.keySet().removeIf(retired::contains);
        for (var index : entries.values()) index.keySet().removeIf(retired::contains);
        for (var iterator = batches.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            Batch batch = entry.getValue();
            batch.drawing.clear();
            for (var span = batch.spans.entrySet().iterator(); span.hasNext();) {
                var live = span.next();
                if (retired.contains(live.getKey())) {
                    // Retired sections free their slots before the arena's reserve is re-charged
                    // below.
                    batch.slots.release(live.getValue().first / 4, live.getValue().capacity / 4);
                    span.remove();
                }
            }
            if (batch.spans.isEmpty() || !accountReserve(batch)) {
                removeEntries(entry.getKey(), batch); dispose(batch); iterator.remove(); retiredResizeArenas++;
            } else retainedResizeArenas++;
        }
        // Queued copies for retired sections, or for arenas just disposed, are discarded.
        refreshes.values().removeIf(value -> retired.contains(value.section)
                || batches.get(value.key) != value.batch);
        dirty.retainAll(groups.keySet());
    }

    /**
     * Maps each installed arena's cell key to its vertex buffer id; validation compares these maps
     * to show that arenas were not replaced.
     */
    Map<Object, Integer> arenaIds() {
        var result = new LinkedHashMap<Object, Integer>();
        batches.forEach((key, batch) -> result.put(key,
                ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId()));
        return result;
    }

    /**
     * Total number of spans across all arenas.
     */
    int spanCount() {
        int result = 0; for (Batch batch : batches.values()) result += batch.spans.size(); return result;
    }

    /**
     * Smallest section origin x held by any arena, or Integer.MAX_VALUE when there is none.
     */
    int minimumSectionX() {
        int result = Integer.MAX_VALUE;
        for (Batch batch : batches.values()) for (RenderSection section : batch.spans.keySet())
            result = Math.min(result, section.getOrigin().getX());
        return result;
    }

    /**
     * Runs only under the validation property. For one solid span and one translucent span with at
     * least two quads each, it removes the span and copies it again as a new append. It then
     * shrinks the slot by one quad and forces a regrowing copy. GPU bytes are checked both times,
     * as is the fact that the arena's buffer id does not change.
     */
    void validateAppends() {
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        validateStagedUploads();
        if (!APPENDS) {
            StellarAscent.LOGGER.info("NATIVE ARENA APPEND PROOF DISABLED by reference flag");
            return;
        }
        NativeOpaqueIndexValidation.freshGrowth();
        NativeIndexValidation.verifySnapshotReuse();
        int checked = 0; long before = appends;
        for (RenderType layer : new RenderType[]{RenderType.solid(), RenderType.translucent()}) {
            NativeArenaKey<RenderType> selectedKey = null; Batch selectedBatch = null;
            RenderSection selectedSection = null; Span selectedSpan = null;
            for (var entry : batches.entrySet()) {
                if (entry.getKey().layer != layer) continue;
                for (var section : entry.getValue().spans.entrySet()) {
                    NativeMeshBytes.Snapshot source = snapshot(section.getKey(), layer);
                    NativeMeshBytes.Indices indices = ((NativeMeshBytes) section.getKey()
                            .getBuffer(layer)).stellarAscent$meshIndices();
                    // At least 8 vertices are needed, so the slot can lose one quad and still hold
                    // one.
                    if (source == null || source.count() < 8 || section.getValue().source != source
                            || layer == RenderType.translucent()
                                    && (indices == null || !indices.matches(source))) continue;
                    selectedKey = entry.getKey(); selectedBatch = entry.getValue();
                    selectedSection = section.getKey(); selectedSpan = section.getValue();
                    break;
                }
                if (selectedSpan != null) break;
            }
            if (selectedSpan == null)
                throw new IllegalStateException("No ready " + layer + " span for native append proof");
            NativeArenaKey<RenderType> key = selectedKey; Batch batch = selectedBatch;
            RenderSection section = selectedSection; Span span = selectedSpan;
            int gpu = ((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId();
            batch.spans.remove(section);
            batch.slots.release(span.first / 4, span.capacity / 4);
            IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(layer);
            if (cached != null) { cached.remove(section); removedEntry(layer, section); }
            refreshes.remove(new RefreshAddress(key, section));
            if (!copySection(key, batch, section, null))
                throw new IllegalStateException("Native missing span did not append");
            verifySpanBytes(key, batch, section);
            // Shrink the appended span by one quad so the next copy must regrow it.
            span = batch.spans.get(section);
            // The slot shrinks by one quad and the span's source is cleared, so the next copy
            // cannot short-circuit and must grow the span back.
            batch.slots.resize(span.first / 4, span.capacity / 4, span.capacity / 4 - 1);
            span.capacity -= 4; span.source = null; span.indices = null;
            if (!copySection(key, batch, section, span))
                throw new IllegalStateException("Native smaller span did not regrow");
            if (((NativeMeshBytes) batch.gpu).stellarAscent$vertexBufferId() != gpu)
                throw new IllegalStateException("Native append replaced its arena");
            verifySpanBytes(key, batch, section); checked++;
            NativeOcclusionValidation.validate();
        }
        // Two layers times two copies each (the removed-span copy and the regrow copy) give the
        // four appends expected.
        if (appends - before < 4L)
            throw new IllegalStateException("Native append paths were not exercised");
        StellarAscent.LOGGER.info("NATIVE ARENA APPEND GPU PASSED: {} opaque/water arenas retain GPU IDs"
                + " through missing-span reuse and exact growth; vertex/index GPU readbacks match"
                + " source bytes; whole-view terrain/water reference parity", checked);
        validateRefreshWaves();
    }

    /**
     * Runs once, and throws if GPU timings are being measured; the work happens inside
     * NativeStagedGpuValidation.preserve. For the solid and translucent layers it picks the first
     * cell with two sections of at least two quads each. It then runs one staged case and both
     * replacement variants on fixture instances.
     */
    private void validateStagedUploads() {
        if (!STAGED || stagedProved) return;
        if (GpuFrameTimings.measuring())
            throw new IllegalStateException("Native staged proof must follow timing");
        NativeStagedGpuValidation.preserve(() -> {
            int cases = 0;
            for (RenderType layer : new RenderType[]{RenderType.solid(), RenderType.translucent()}) {
                NativeArenaKey<RenderType> key = null;
                List<RenderSection> selected = null;
                for (var group : groups.entrySet()) {
                    if (group.getKey().layer != layer) continue;
                    var ready = new ArrayList<RenderSection>();
                    for (RenderSection section : group.getValue()) {
                        NativeMeshBytes.Snapshot source = snapshot(section, layer);
                        NativeMeshBytes.Indices indices = ((NativeMeshBytes) section.getBuffer(layer)).stellarAscent$meshIndices();
                        if (source == null || source.count() < 8 || source.count() % 4 != 0
                                || layer == RenderType.translucent()
                                        && (indices == null || !indices.matches(source))) continue;
                        ready.add(section);
                        if (ready.size() == 2) break;
                    }
                    if (ready.size() == 2) {
                        key = group.getKey(); selected = List.copyOf(ready); break;
                    }
                }
                if (key == null)
                    throw new IllegalStateException("Native staged proof needs two actual opaque/water snapshots");
                validateStagedCase(key, selected);
                validateStagedReplacement(key, selected, false);
                validateStagedReplacement(key, selected, true);
                ++cases;
            }
            StellarAscent.LOGGER.info("NATIVE STAGED GPU PUBLICATION PASSED: {} actual opaque/water pairs;"
                    + " exact live and zero-reserve VBO/private INT-EBO bytes; partial ownership"
                      + " excluded; mapped old arenas survive partial replacement and current-again obsolete"
                      + " completion; changed vertices and removed membership preserve source fallback; reversed/current water sorts; cancellation/resize/close delete owned GPU and release payload; abandoned mailbox returns late borrowed storage", cases);
        });
        NativeOcclusionValidation.validate();
        stagedProved = true;
    }

    /**
     * Builds a separate instance holding only the selected sections in one cell, with an empty
     * draw cache. stagedFixture keeps its publish path inert.
     */
    private static NativeTerrainBatches fixture(NativeArenaKey<RenderType> key, List<RenderSection> selected) {
        NativeTerrainBatches result = new NativeTerrainBatches();
        result.stagedFixture = true;
        result.groups.put(key, new ArrayList<>(selected));
        var index = new IdentityHashMap<RenderSection, NativeArenaKey<RenderType>>();
        for (RenderSection section : selected) index.put(section, key);
        result.keys.put(key.layer, index);
        result.entries.put(key.layer, new IdentityHashMap<>());
        return result;
    }

    /**
     * Builds a Built from current snapshots, the same way the rebuild worker does. With changed
     * set, the first section's vertices are a modified copy, with x shifted by 17, wrapped in a
     * new snapshot, so the installed span does not match the live one. Water spans receive
     * reversed index tables.
     */
    private static Built fixtureBuilt(NativeArenaKey<RenderType> key, List<RenderSection> selected,
            boolean changed) {
        boolean water = key.layer == RenderType.translucent();
        int count = 0;
        for (RenderSection section : selected) count += snapshot(section, key.layer).count();
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        byte[] copied = COPY_STORAGE.acquire(count * stride);
        byte[] indices = null;
        try {
            ByteBuffer data = ByteBuffer.wrap(copied).order(ByteOrder.nativeOrder());
            var spans = new IdentityHashMap<RenderSection, Span>();
            int cursor = 0;
            for (RenderSection section : selected) {
                NativeMeshBytes.Snapshot source = snapshot(section, key.layer);
                if (changed && section == selected.getFirst()) {
                    byte[] modified = source.vertices().clone();
                    ByteBuffer bytes = ByteBuffer.wrap(modified).order(ByteOrder.nativeOrder());
                    bytes.putFloat(0, bytes.getFloat(0) + 17F);
                    source = new NativeMeshBytes.Snapshot(modified, source.count());
                }
                Span span = new Span(source, cursor / stride);
                if (water) span.indices = NativeStagedGpuValidation.reversed(
                        ((NativeMeshBytes) section.getBuffer(key.layer)).stellarAscent$meshIndices());
                spans.put(section, span);
                System.arraycopy(source.vertices(), 0, copied, cursor, source.vertices().length);
                translate(data, cursor, source.count(), section, key);
                cursor += source.vertices().length;
            }
            if (water) {
                indices = COPY_STORAGE.acquire(NativeArenaIndexPacking.bytes(count));
                var parts = new ArrayList<NativeArenaIndexPacking.Part>();
                for (Span span : spans.values()) parts.add(new NativeArenaIndexPacking.Part(
                        span.first, span.source.count(), span.indices));
                NativeArenaIndexPacking.write(parts, count, indices);
            }
            return new Built(key, copied, indices, spans, count, water);
        } catch (RuntimeException | Error failure) {
            COPY_STORAGE.release(copied);
            if (indices != null) COPY_STORAGE.release(indices);
            throw failure;
        }
    }

    /**
     * Checks one staged lifecycle. A short pump must not publish, a member removed mid-transfer
     * must not be installed, and completion must publish nothing until finishTransfer runs. GPU
     * bytes must match the built prefix. If the stale transfer was rejected, a rebuild from the
     * remaining member must succeed instead. A refresh must then replace the modified prefix with
     * the live snapshot, and for water a reversed index table must round-trip.
     */
    private static void validateStagedCase(NativeArenaKey<RenderType> key, List<RenderSection> selected) {
        try (NativeTerrainBatches fixture = fixture(key, selected)) {
            Built built = fixtureBuilt(key, selected, true);
            Transfer active = fixture.createTransfer(built);
            if (active == null) { releaseBuilt(built); throw new IllegalStateException("Native fixture could not create its inactive transfer"); }
            fixture.transfer = active;
            if (active.upload.pumpForValidation(17) || !fixture.batches.isEmpty()
                     || !fixture.entries.get(key.layer).isEmpty())
                throw new IllegalStateException("Partial native transfer acquired draw ownership");
            RenderSection first = selected.getFirst(), removed = selected.getLast();
            // The built first span carries a modified vertex identity, not the current source.
            if (built.spans.get(first).source == snapshot(first, key.layer))
                throw new IllegalStateException("Native fixture did not capture an older vertex identity");
            fixture.groups.get(key).remove(removed);
            fixture.keys.get(key.layer).remove(removed);
            int calls = 0;
            while (!active.upload.complete()) {
                active.upload.pumpForValidation(262_144);
                if (++calls > 512) throw new IllegalStateException("Native fixture transfer made no bounded progress");
            }
            if (!fixture.batches.isEmpty() || !fixture.entries.get(key.layer).isEmpty())
                throw new IllegalStateException("Completed storage published before its ownership transaction");
            byte[] vertexPrefix = Arrays.copyOf(built.vertices,
                    built.count * DefaultVertexFormat.BLOCK.getVertexSize());
            byte[] indexPrefix = built.indices == null ? null
                    : Arrays.copyOf(built.indices, NativeArenaIndexPacking.bytes(built.count));
            fixture.finishTransfer(active);
            Batch installed = fixture.batches.get(key);
            if (installed == null) {
                // The stale transfer was rejected; rebuild from the remaining member.
                if (fixture.transfer != null || !active.released || !fixture.dirty.contains(key))
                    throw new IllegalStateException("Native stale membership did not release its bounded inactive arena");
                built = fixtureBuilt(key, List.of(first), true);
                active = fixture.createTransfer(built);
                if (active == null) { releaseBuilt(built); throw new IllegalStateException("Native remaining-member rebuild was rejected"); }
                fixture.transfer = active;
                calls = 0;
                while (!active.upload.complete()) {
                    active.upload.pumpForValidation(262_144);
                    if (++calls > 512) throw new IllegalStateException("Native remaining-member fixture made no progress");
                }
                vertexPrefix = Arrays.copyOf(built.vertices, built.count * DefaultVertexFormat.BLOCK.getVertexSize());
                indexPrefix = built.indices == null ? null
                        : Arrays.copyOf(built.indices, NativeArenaIndexPacking.bytes(built.count));
                fixture.finishTransfer(active);
                installed = fixture.batches.get(key);
            }
            if (installed == null || fixture.transfer != null || !active.released
                    || installed.spans.containsKey(removed)
                    || fixture.entries.get(key.layer).containsKey(removed))
                throw new IllegalStateException("Native staged membership/borrowed ownership transaction failed");
            NativeStagedGpuValidation.bytes(installed.gpu, vertexPrefix,
                    active.capacity * 4 * DefaultVertexFormat.BLOCK.getVertexSize(), indexPrefix,
                    built.translucent ? active.capacity * 24 : 0);
            if (installed.spans.get(first).source == snapshot(first, key.layer))
                throw new IllegalStateException("Old staged vertices incorrectly claimed the current original VBO");
            // Current refresh replaces the captured prefix with the currently mapped source.
            fixture.processRefreshes(new FrameWorkBudget(1_000_000_000L), true);
            if (installed.spans.get(first).source != snapshot(first, key.layer))
                throw new IllegalStateException("Current native source could not replace its staged stale prefix");
            verifySpanBytes(key, installed, first);
            if (built.translucent) {
                var current = ((NativeMeshBytes) first.getBuffer(key.layer)).stellarAscent$meshIndices();
                var reverse = NativeStagedGpuValidation.reversed(current);
                mirrorIndices(installed, installed.spans.get(first), reverse);
                NativeStagedGpuValidation.indexSpan(installed.gpu, installed.spans.get(first).indexFirst,
                        reverse, snapshot(first, key.layer).count());
                verifySpanBytes(key, installed, first);
                NativeStagedGpuValidation.indexSpan(installed.gpu, installed.spans.get(first).indexFirst,
                        current, snapshot(first, key.layer).count());
                if (installed.spans.get(first).indices != current)
                    throw new IllegalStateException("Current water sort identity was not restored");
            }
        }

        // Tries four cancellation routes in turn: abort, resize, close, and removing the cell
        // before publishing. Each must clear the transfer, release its payload and delete both
        // pending GPU buffers.
        for (int mode = 0; mode < 4; ++mode) {
            try (NativeTerrainBatches fixture = fixture(key, selected)) {
                Built built = fixtureBuilt(key, selected, false);
                Transfer active = fixture.createTransfer(built);
                if (active == null) { releaseBuilt(built); throw new IllegalStateException("Native lifecycle fixture could not begin"); }
                fixture.transfer = active;
                active.upload.pumpForValidation(17);
                int id = active.upload.pendingBufferForValidation(), index = active.upload.pendingIndexBufferForValidation();
                if (mode == 0) fixture.abortTransfer();
                else if (mode == 1) fixture.resized(new ObjectArrayList<>(selected));
                else if (mode == 2) fixture.close();
                else { fixture.groups.remove(key); fixture.publishStagedBuild(); }
                if (fixture.transfer != null || !active.released || GL15.glIsBuffer(id)
                        || built.translucent && GL15.glIsBuffer(index))
                    throw new IllegalStateException("Native cancellation/resize/close retained an unpublished GPU/payload");
            }
        }

        // An invalidated mailbox whose task runs late must pass the late result to the release
        // callback exactly once and report nothing pending.
        var tasks = new ArrayList<Runnable>();
        var mailbox = new AsyncEphemeris<Built>(tasks::add);
        int[] returned = {0};
        if (!mailbox.submit(() -> fixtureBuilt(key, selected, false)))
            throw new IllegalStateException("Native mailbox fixture did not queue");
        mailbox.invalidate(built -> { releaseBuilt(built); returned[0]++; });
        tasks.removeFirst().run();
        if (returned[0] != 1 || mailbox.pending())
            throw new IllegalStateException("Native abandoned mailbox retained late pooled payloads");
    }

    /**
     * Installs a complete arena, marks one span stale, and stages a replacement. A partial
     * transfer must leave the old arena, its cache entries and its buffers untouched. With
     * currentAgain, the span is made current again before completion, so the replacement is
     * obsolete and must be discarded along with its buffers. Otherwise the replacement must take
     * over and the old buffers must be deleted.
     */
    private static void validateStagedReplacement(NativeArenaKey<RenderType> key,
            List<RenderSection> selected, boolean currentAgain) {
        try (NativeTerrainBatches fixture = fixture(key, selected)) {
            // Publish a complete old arena first; every span is then owned by its original VBO.
            Built initial = fixtureBuilt(key, selected, false);
            Transfer firstTransfer = fixture.createTransfer(initial);
            if (firstTransfer == null) {
                releaseBuilt(initial);
                throw new IllegalStateException("Native replacement fixture could not create its initial arena");
            }
            fixture.transfer = firstTransfer;
            completeFixtureTransfer(firstTransfer);
            fixture.finishTransfer(firstTransfer);
            Batch old = fixture.batches.get(key);
            if (old == null || !fixture.current(key, old))
                throw new IllegalStateException("Native initial replacement arena is not current");
            RenderSection first = selected.getFirst(), unchanged = selected.getLast();
            Span firstSpan = old.spans.get(first);
            var cached = fixture.entries.get(key.layer);
            DrawEntry oldFirstEntry = cached.get(first), oldUnchangedEntry = cached.get(unchanged);
            int oldVertex = ((NativeMeshBytes) old.gpu).stellarAscent$vertexBufferId();
            int oldIndex = ((NativeMeshBytes) old.gpu).stellarAscent$indexBufferId();
            for (RenderSection section : selected) verifySpanBytes(key, old, section);

            // Mark the first span stale so the old arena is no longer current.
            firstSpan.source = null;
            Built replacement = fixtureBuilt(key, selected, true);
            Transfer active = fixture.createTransfer(replacement);
            if (active == null) {
                releaseBuilt(replacement);
                throw new IllegalStateException("Native stale arena could not stage a replacement");
            }
            fixture.transfer = active;
            // One tiny slice is enough to check ownership before completion.
            if (active.upload.pumpForValidation(17))
                throw new IllegalStateException("Native replacement fixture completed before its ownership check");
            if (fixture.batches.get(key) != old || cached.get(first) != oldFirstEntry
                    || cached.get(unchanged) != oldUnchangedEntry
                    || oldFirstEntry.span.source == oldFirstEntry.buffer.stellarAscent$meshBytes()
                    || oldUnchangedEntry.span.source != oldUnchangedEntry.buffer.stellarAscent$meshBytes()
                    || !GL15.glIsBuffer(oldVertex)
                    || key.layer == RenderType.translucent() && !GL15.glIsBuffer(oldIndex))
                throw new IllegalStateException("Partial native replacement changed old ownership or original-section fallback");
            int pendingVertex = active.upload.pendingBufferForValidation();
            int pendingIndex = active.upload.pendingIndexBufferForValidation();
            // Restoring the live snapshot makes the old arena current again, so obsolete() rejects
            // the finished replacement.
            if (currentAgain) firstSpan.source = snapshot(first, key.layer);

            completeFixtureTransfer(active);
            byte[] vertexPrefix = Arrays.copyOf(replacement.vertices,
                    replacement.count * DefaultVertexFormat.BLOCK.getVertexSize());
            byte[] indexPrefix = replacement.indices == null ? null
                    : Arrays.copyOf(replacement.indices, NativeArenaIndexPacking.bytes(replacement.count));
            fixture.finishTransfer(active);
            if (fixture.transfer != null || !active.released)
                throw new IllegalStateException("Native replacement retained completed transfer ownership");
            if (currentAgain) {
                if (fixture.batches.get(key) != old || cached.get(first) != oldFirstEntry
                        || cached.get(unchanged) != oldUnchangedEntry
                        || !fixture.current(key, old) || !GL15.glIsBuffer(oldVertex)
                        || key.layer == RenderType.translucent() && !GL15.glIsBuffer(oldIndex)
                        || GL15.glIsBuffer(pendingVertex)
                        || key.layer == RenderType.translucent() && GL15.glIsBuffer(pendingIndex)
                        || fixture.dirty.contains(key))
                    throw new IllegalStateException("Obsolete completion retired a current native arena or retained its replacement");
                // The old arena's bytes remain intact after the replacement was discarded.
                for (RenderSection section : selected) verifySpanBytes(key, old, section);
                return;
            }
            Batch installed = fixture.batches.get(key);
            if (installed == null || installed == old || installed.gpu == old.gpu
                    || old.accounted || !old.drawing.isEmpty()
                    || GL15.glIsBuffer(oldVertex)
                    || key.layer == RenderType.translucent() && GL15.glIsBuffer(oldIndex)
                    || cached.get(first) == oldFirstEntry || cached.get(unchanged) == oldUnchangedEntry
                    || cached.get(first).span.source == cached.get(first).buffer.stellarAscent$meshBytes()
                    || cached.get(unchanged).span.source != cached.get(unchanged).buffer.stellarAscent$meshBytes())
                throw new IllegalStateException("Native replacement did not atomically hand off exact draw ownership");
            NativeStagedGpuValidation.bytes(installed.gpu, vertexPrefix,
                    active.capacity * 4 * DefaultVertexFormat.BLOCK.getVertexSize(), indexPrefix,
                    replacement.translucent ? active.capacity * 24 : 0);
            // A refresh pass then copies the modified first section again, after which every span
            // matches the live bytes.
            fixture.processRefreshes(new FrameWorkBudget(1_000_000_000L), true);
            for (RenderSection section : selected) verifySpanBytes(key, installed, section);
        }
    }

    // Pumps a fixture transfer to completion within a bounded number of calls.
    private static void completeFixtureTransfer(Transfer transfer) {
        int calls = 0;
        while (!transfer.upload.complete()) {
            transfer.upload.pumpForValidation(262_144);
            if (++calls > 512) throw new IllegalStateException("Native fixture made no bounded transfer progress");
        }
    }

    /**
     * A queued copy paired with the snapshot it must end up mirroring.
     */
    private record Input(Refresh refresh, NativeMeshBytes.Snapshot source) {}

    /**
     * Compares the per-copy and batched completion checks on the same wave. One solid arena and
     * one translucent arena with at least three current spans, taking at most six, are chosen.
     * Their spans are made stale and re-queued, then processed once in each mode. Arena ids,
     * current and dirty state, span identity and GPU bytes must come out the same, and the queue
     * and dirty set are restored afterwards.
     */
    private void validateRefreshWaves() {
        var input = new ArrayList<Input>();
        var selected = new LinkedHashMap<NativeArenaKey<RenderType>, Boolean>();
        for (RenderType layer : new RenderType[]{RenderType.solid(), RenderType.translucent()}) for (var entry : batches.entrySet()) {
            NativeArenaKey<RenderType> key = entry.getKey();
            Batch batch = entry.getValue();
            if (key.layer != layer) continue;
            var ready = new ArrayList<Input>();
            for (RenderSection section : groups.get(key)) {
                NativeMeshBytes.Snapshot source = snapshot(section, layer);
                Span span = batch.spans.get(section);
                NativeMeshBytes.Indices indices = ((NativeMeshBytes) section.getBuffer(layer)).stellarAscent$meshIndices();
                if (source == null || source.count() < 4 || source.count() % 4 != 0 || span == null
                        || span.source != source || layer == RenderType.translucent()
                                && (indices == null || !indices.matches(source))) continue;
                ready.add(new Input(new Refresh(key, batch, section, span), source));
                if (ready.size() == 6) break;
            }
            if (ready.size() >= 3) {
                input.addAll(ready); selected.put(key, current(key, batch)); break;
            }
        }
        if (selected.size() != 2)
            throw new IllegalStateException("Refresh proof needs opaque/water arenas with multiple actual snapshots");

        // Replay the same two-layer wave in both modes, then restore the live queue.
        LinkedHashMap<RefreshAddress, Refresh> queuedBefore = new LinkedHashMap<>(refreshes);
        // Saved so each mode starts from the same dirty set and so the live queue can be restored.
        LinkedHashSet<NativeArenaKey<RenderType>> dirtyBefore = new LinkedHashSet<>(dirty);
        Map<Object, Integer> ids = arenaIds();
        List<NativeArenaKey<RenderType>> referenceDirty = null;
        long[] scans = new long[2], sections = new long[2];
        try {
            for (int mode = 0; mode < 2; ++mode) {
                refreshes.clear();
                dirty.clear();
                dirty.addAll(dirtyBefore);
                for (Input item : input) {
                    Refresh refresh = item.refresh;
                    NativeArenaKey<RenderType> key = refresh.key;
                    Span span = refresh.span;
                    if (batches.get(key) != refresh.batch || snapshot(refresh.section, key.layer) != item.source)
                        throw new IllegalStateException("Refresh proof source or installed arena changed within owner-thread replay");
                    // Remove only this proof's ownership; real arena bytes and bindings remain current.
                    span.source = null; span.indices = null;
                    // Clearing source must make the span differ from its live snapshot, which puts
                    // the section on its fallback path.
                    if (span.source == snapshot(refresh.section, key.layer))
                        throw new IllegalStateException("Refresh proof failed to exercise original-VBO fallback");
                    dirty.add(key);
                    if (!refreshSection(key, refresh.batch, refresh.section))
                        throw new IllegalStateException("Refresh proof could not queue actual snapshot");
                }
                long scanStart = refreshCurrentScans, sectionStart = refreshCurrentSections;
                processRefreshes(new FrameWorkBudget(1_000_000_000L), mode == 1);
                scans[mode] = refreshCurrentScans - scanStart;
                sections[mode] = refreshCurrentSections - sectionStart;
                if (!refreshes.isEmpty()) throw new IllegalStateException("Refresh proof did not complete its bounded wave");
                if (!ids.equals(arenaIds()))
                    throw new IllegalStateException("Refresh completion checks replaced an arena");
                // Current state and dirty membership must match the state before the wave.
                for (var entry : selected.entrySet()) {
                    NativeArenaKey<RenderType> key = entry.getKey();
                    boolean expectedCurrent = entry.getValue();
                    // An arena that was current before must end up current and not dirty; one that
                    // was not current must stay dirty.
                    if (current(key, batches.get(key)) != expectedCurrent
                            || dirty.contains(key) == expectedCurrent)
                        throw new IllegalStateException("Refresh completion checks changed actual current/fallback state");
                }
                for (Input item : input) {
                    Refresh refresh = item.refresh;
                    if (refresh.span.source != item.source)
                        throw new IllegalStateException("Refresh wave lost exact immutable snapshot identity");
                    verifySpanBytes(refresh.key, refresh.batch, refresh.section);
                }
                if (mode == 0) referenceDirty = List.copyOf(dirty);
                else if (!referenceDirty.equals(List.copyOf(dirty)))
                    throw new IllegalStateException("Batched refresh changed original dirty ordering");
            }
            // The per-copy mode scans after every copy, and the batched mode scans once per arena.
            // Example: six inputs over two arenas give six scans against two, and the batched pass
            // must visit fewer sections whenever the per-copy pass visited any.
            if (scans[0] != input.size() || scans[1] != selected.size()
                    || sections[1] > sections[0] || sections[0] > 0L && sections[1] >= sections[0])
                throw new IllegalStateException("Refresh proof did not exercise repeated-prefix scan elimination");
        } finally {
            try {
                // Any span left stale by a failed wave is copied again before the queue and dirty
                // set are restored.
                for (Input item : input) {
                    Refresh refresh = item.refresh;
                    if (batches.get(refresh.key) == refresh.batch && refresh.span.source != item.source)
                        copySection(refresh.key, refresh.batch, refresh.section, refresh.span);
                }
            } finally {
                refreshes.clear();
                refreshes.putAll(queuedBefore);
                dirty.clear();
                dirty.addAll(dirtyBefore);
            }
        }

        // The restored arenas again render exactly the whole-view source-selection reference.
        NativeOcclusionValidation.validate();
        StellarAscent.LOGGER.info("NATIVE REFRESH WAVE GPU PASSED: {} actual opaque/water snapshots;"
                        + " originalScans={} batchedScans={} originalVisitedSections={}"
                        + " batchedVisitedSections={}; exact source identity, dirty order,"
                        + " arena IDs, vertex/index readbacks and whole-view pixels",
                input.size(), scans[0], scans[1], sections[0], sections[1]);
    }

    /**
     * Reads the span's vertices back from the arena and compares them byte by byte with the live
     * snapshot translated to cell space. Translucent spans then upload the current index table and
     * read it back. Opaque spans instead check that the sequential index buffer covers the largest
     * span.
     */
    private static void verifySpanBytes(NativeArenaKey<RenderType> key, Batch batch, RenderSection section) {
        Span span = batch.spans.get(section);
        NativeMeshBytes.Snapshot source = snapshot(section, key.layer);
        byte[] expected = source.vertices().clone();
        translate(ByteBuffer.wrap(expected).order(ByteOrder.nativeOrder()), 0, source.count(), section, key);
        ByteBuffer actual = MemoryUtil.memAlloc(expected.length);
        try {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ((NativeMeshBytes) batch.gpu)
                    .stellarAscent$vertexBufferId());
            GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER,
                    (long) span.first * DefaultVertexFormat.BLOCK.getVertexSize(), actual);
            for (int i = 0; i < expected.length; i++) {
                if (actual.get(i) != expected[i])
                    throw new IllegalStateException("Native appended GPU vertex differs at byte " + i);
            }
        } finally {
            MemoryUtil.memFree(actual);
        }

        if (key.layer == RenderType.translucent()) {
            NativeMeshBytes.Indices indices = ((NativeMeshBytes) section.getBuffer(key.layer)).stellarAscent$meshIndices();
            mirrorIndices(batch, span, indices);
            int count = source.count() / 4 * 6;
            IntBuffer actualIndices = MemoryUtil.memAllocInt(count), expectedIndices = IntBuffer.allocate(count);
            putIndices(expectedIndices, indices, count);
            try {
                batch.gpu.bind();
                GL15.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, span.indexFirst * 4L, actualIndices);
                for (int i = 0; i < count; i++) {
                    if (actualIndices.get(i) != expectedIndices.get(i))
                        throw new IllegalStateException("Native appended GPU index differs at " + i);
                }
            } finally {
                MemoryUtil.memFree(actualIndices);
            }
        } else {
            int largest = 0;
            // Spans with a cleared source are ignored when sizing the sequential buffer.
            for (Span member : batch.spans.values()) if (member.source != null)
                largest = Math.max(largest, member.source.count());
            batch.gpu.bind();
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            int required = NativeOpaqueIndexCounts.indices(largest);
            sequential.bind(required);
            NativeOpaqueIndexValidation.verifyBound(sequential, required);
        }
    }

    /**
     * Checks that no arena, group, cache entry, probe or queued copy refers to a section outside
     * resident, and that every cache entry points at the installed arena. It also checks that the
     * reserve stays within 64 MiB and equals capacity minus live bytes. Finally, each arena's
     * spans must be quad-aligned, lie inside capacity, not overlap, and account for exactly the
     * allocator's used slots.
     */
    void validateResident(ObjectList<RenderSection> resident) {
        var live = Collections.newSetFromMap(new IdentityHashMap<RenderSection, Boolean>());
        live.addAll(resident);
        for (Batch batch : batches.values()) for (RenderSection section : batch.spans.keySet()) {
            if (!live.contains(section)) throw new IllegalStateException("Retired section retained by GPU arena");
        }
        for (List<RenderSection> group : groups.values()) for (RenderSection section : group) {
            if (!live.contains(section)) throw new IllegalStateException("Retired section retained by arena group");
        }
        for (var index : entries.values()) for (RenderSection section : index.keySet()) {
            if (!live.contains(section)) throw new IllegalStateException("Retired section retained by draw cache");
        }
        if (BINDING_PROBE) for (VisibleBindingProbe<RenderSection> probe : bindingProbes)
            if (!probe.retainsOnly(live))
                throw new IllegalStateException("Retired section retained by fixture binding probe");
        for (var entry : entries.entrySet()) for (var section : entry.getValue().entrySet()) {
            var layerKeys = keys.get(entry.getKey());
            if (layerKeys == null || batches.get(layerKeys.get(section.getKey())) != section.getValue().batch)
                throw new IllegalStateException("Draw cache retained a retired arena");
        }
        for (Refresh refresh : refreshes.values()) if (!live.contains(refresh.section)) {
            throw new IllegalStateException("Retired section retained by mirror queue");
        }
        if (RESERVE.retained() > 67108864L
                || residentCapacityBytes - residentLiveBytes != RESERVE.retained())
            throw new IllegalStateException("Native arena reserve accounting escaped its global bound");
        for (Batch batch : batches.values()) {
            if (!MeshReserveBudget.bounded(batch.slots.used(), batch.slots.capacity())
                    || (long) batch.slots.capacity() * DefaultVertexFormat.BLOCK.getVertexSize() * 4L
                            > MAX_VERTEX_BYTES)
                throw new IllegalStateException("Native arena retained excessive holes");
            int allocated = 0;
            BitSet occupied = new BitSet(batch.slots.capacity());
            for (Span span : batch.spans.values()) {
                int first = span.first / 4, end = first + span.capacity / 4;
                // nextSetBit finds the first occupied slot at or after this span's start; the
                // spans overlap when that slot falls before this span's end.
                int overlap = occupied.nextSetBit(first);
                if (span.first % 4 != 0 || span.capacity % 4 != 0
                        || first < 0 || end > batch.slots.capacity() || overlap >= 0 && overlap < end)
                    throw new IllegalStateException("Native GPU spans overlap or escape arena capacity");
                allocated += span.capacity / 4;
                occupied.set(first, end);
            }
            if (allocated != batch.slots.used())
                throw new IllegalStateException("Native free-range ownership differs from GPU spans");
        }
    }

    /**
     * Moves the layer cache from the old arena to the new one. Entries still pointing at the
     * previous arena are removed, then one entry is added for each current member the new arena
     * holds. Does nothing when the layer cache has not been built.
     */
    private void replaceEntries(NativeArenaKey<RenderType> key, Batch previous, Batch current) {
        IdentityHashMap<RenderSection, DrawEntry> cached = entries.get(key.layer);
        if (cached == null) return;
        if (previous != null) for (RenderSection section : previous.spans.keySet()) {
            DrawEntry old = cached.get(section);
            if (old != null && old.batch == previous) {
                cached.remove(section);
                removedEntry(key.layer, section);
            }
        }
        // Cache draw entries for the cell's current members held by the new arena.
        for (RenderSection section : groups.get(key)) {
            Span span = current.spans.get(section);
            if (span != null) {
                cached.put(section, new DrawEntry(current, span,
                        (NativeMeshBytes) section.getBuffer(key.layer)));
                changedEntries(key.layer);
            }
        }
    }

    /**
     * Cancels the transfer first, then invalidates pending builds so their pooled payloads come
     * back. It frees the staging buffer, disposes every arena and clears all layout state.
     * Resetting the counters to Long.MIN_VALUE makes the next draw compare against fresh
     * baselines.
     */
    @Override
    public void close() {
        abortTransfer();
        // Drop pending builds and return their pooled payloads.
        builds.invalidate(NativeTerrainBatches::releaseBuilt);
        refreshes.clear(); fallback.clear();
        if (refreshStorage != null) { MemoryUtil.memFree(refreshStorage); refreshStorage = null; }
        batches.values().forEach(NativeTerrainBatches::dispose);
        batches.clear(); groups.clear(); keys.clear(); entries.clear(); clearedEntries(); dirty.clear();
        partitions.clear(); pendingPartitions.clear();
        topology = Long.MIN_VALUE; revision = Long.MIN_VALUE; layoutEpoch = Long.MIN_VALUE;
    }

    /**
     * Sections returned to the caller for direct drawing; the list is reused between calls.
     */
    private final ObjectArrayList<RenderSection> fallback = new ObjectArrayList<>();
    /**
     * Cells that need a full rebuild, kept in insertion order; drawMeasured starts the first one
     * that belongs to the layer being drawn.
     */
    private final LinkedHashSet<NativeArenaKey<RenderType>> dirty = new LinkedHashSet<>();
    /**
     * The last seen upload and topology counters, and the earliest nanoTime for the next rebuild
     * attempt.
     */
    private long revision = Long.MIN_VALUE, topology = Long.MIN_VALUE, nextBuild;
    /**
     * Membership epoch of the last full regroup.
     */
    private long layoutEpoch = Long.MIN_VALUE;
}
