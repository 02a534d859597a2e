/*
 * Measures what a client chunk packet changes in a column owned by a live streamed-surface
 * sub-level: section identities and palette revisions, heightmaps, sky-light sources, block-entity
 * presence and the light engine's queued, visible and updating layers. A caller opens a Scope with
 * begin before applying the packet, which snapshots the column and pushes the scope onto the
 * thread-local CURRENT. While it is open, the dirty and applied hooks reach it for the same level
 * and column. Scope.close snapshots again, compares the two snapshots and adds counts to a Book.
 * summary reports the book of the most recent scope.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativePacketLightDataAccess;
import com.obrolio.stellarascent.mixin.NativePacketLightEngineAccess;
import com.obrolio.stellarascent.mixin.NativePacketLightLayerAccess;
import com.obrolio.stellarascent.mixin.NativePacketLightSkyAccess;
import com.obrolio.stellarascent.mixin.NativePacketLightStorageAccess;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.huge.SectionReadSemanticObservation;
import com.obrolio.stellarascent.world.huge.SuccessfulSectionReads;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.BlockLightEngine;
import net.minecraft.world.level.lighting.BlockLightSectionStorage;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.lighting.SkyLightEngine;
import net.minecraft.world.level.lighting.SkyLightSectionStorage;

public final class NativePacketLightObservation {
    /**
     * Both system properties must be true; otherwise begin returns null on every call and nothing
     * is recorded.
     */
    public static final boolean ENABLED =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativePacketLightObservation");

    /**
     * Innermost open scope on this thread; each Scope pushes itself on construction and close
     * restores the one it replaced, so nested scopes unwind in stack order.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
    /**
     * Held weakly so this static field does not keep a book alive; once it is collected, summary
     * reports the off text.
     */
    private static WeakReference<Book> lastBook = new WeakReference<>(null);

    /**
     * Counters for a stream of observed packets, updated only from begin and Scope.close and never
     * synchronized.
     */
    public static final class Book {
        /**
         * Chunk to the sub-level that owned it when a packet last closed with a complete read
         * witness; a matching entry makes the next packet on that chunk count as a repeat rather
         * than first. Weak keys and values let unloaded chunks and removed sub-levels drop out.
         */
        private final WeakHashMap<LevelChunk, WeakReference<ClientSubLevel>> receipts = new WeakHashMap<>();
        private WeakReference<LevelLightEngine> engine = new WeakReference<>(null);
        /**
         * Insertion-ordered so the summary lists reasons in the order they first appeared.
         */
        private final Map<String, Long> uncertainty = new LinkedHashMap<>();

        private long packets;
        private long first;
        private long geometryChanged;
        private long sectionsChanged;
        private long noGeometryChange;
        private long heightmapsChanged;
        private long skySourcesChanged;
        private long lightChanged;
        private long representationChanged;
        private long topologyUncertain;
        private long lightMetadataChanged;
        private long wholeUnchanged;
        private long blockEntities;
        private long readDirty;
        private long enableDirty;
        private long failed;
        /**
         * Nanoseconds spent taking before and after snapshots; summary reports it as milliseconds.
         */
        private long captureNanos;

        /**
         * Caps distinct reasons: once eight keys exist, any new reason is counted under "other",
         * so the map holds at most nine keys, while known reasons keep counting. Reasons built
         * from exception messages count as distinct per message.
         */
        private void uncertain(String reason) {
            if (uncertainty.containsKey(reason) || uncertainty.size() < 8) {
                uncertainty.merge(reason, 1L, Long::sum);
            } else {
                uncertainty.merge("other", 1L, Long::sum);
            }
        }

        private String summary() {
            return "packets=" + packets + ",first=" + first +
                    ",anyGeometryChanged=" + geometryChanged +
                    ",changedSections=" + sectionsChanged +
                    ",noGeometryChange=" + noGeometryChange +
                    ",heightmapsChanged=" + heightmapsChanged +
                    ",skySourcesChanged=" + skySourcesChanged +
                    ",lightChanged=" + lightChanged +
                    ",lightRepresentationChanged=" + representationChanged +
                    ",lightMetadataChanged=" + lightMetadataChanged +
                    ",topologyUncertain=" + topologyUncertain +
                    ",wholeColumnObservedUnchanged=" + wholeUnchanged +
                    ",BEColumns=" + blockEntities +
                    ",directReadDirty=" + readDirty +
                    ",directEnableDirty=" + enableDirty +
                    ",failed=" + failed +
                    ",captureMs=" + (captureNanos / 1_000_000.0) +
                    ",uncertainReasons=" + uncertainty;
        }
    }

    /**
     * Returns null when observation is off, the level is null, the column is not a
     * streamed-surface address, or setup throws, so callers must accept a null scope;
     * try-with-resources skips closing a null resource. A setup failure counts as
     * topologyUncertain with a "begin:" reason.
     */
    public static Scope begin(Book book, ClientLevel level, int x, int z) {
        if (!ENABLED || level == null) {
            return null;
        }
        try {
            return beginKnown(book, level, x, z);
        } catch (RuntimeException unsupported) {
            book.topologyUncertain++;
            book.uncertain("begin:" + unsupported.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The address check comes first, so other columns cost one container lookup and create no
     * scope.
     */
    private static Scope beginKnown(Book book, ClientLevel level, int x, int z) {
        if (!nativeAddress(level, x, z)) {
            return null;
        }
        long started = System.nanoTime();
        LevelLightEngine engine = level.getLightEngine();
        // A different engine instance invalidates every receipt, so they are dropped and each next
        // packet counts as first.
        if (book.engine.get() != engine) {
            book.receipts.clear();
            book.engine = new WeakReference<>(engine);
        }
        Source source = source(level, x, z);
        var receipt = source == null
                ? null
                : book.receipts.get(source.chunk());
        // First when there is no source, no receipt for the chunk, or the receipt names another
        // owner or has been collected (get() returns null, which never equals a live owner).
        boolean first = source == null || receipt == null || receipt.get() != source.owner();
        Lights before = null;
        boolean unknown = false;
        // A light-read failure leaves before null and unknown true; close then treats the packet
        // as uncertain instead of the scope failing to open.
        try {
            before = lights(engine, x, z);
        } catch (RuntimeException unsupported) {
            unknown = true;
            book.uncertain("before:" + unsupported.getClass().getSimpleName() + ":" + unsupported.getMessage());
        }
        // Covers only the before snapshot, including the address check and source capture.
        book.captureNanos += System.nanoTime() - started;
        Scope scope = new Scope(book, level, engine, x, z, source, before, first, unknown);
        // Updated only when a scope is actually created, so disabled or non-native calls leave the
        // reported book unchanged.
        lastBook = new WeakReference<>(book);
        return scope;
    }

    /**
     * Counts a dirty notification only when the innermost scope on this thread has the same level
     * instance and column; y is ignored and other calls do nothing. enable selects enableDirty,
     * otherwise readDirty.
     */
    public static void dirty(ClientLevel level, int x, int y, int z, boolean enable) {
        Scope scope = CURRENT.get();
        if (scope != null && scope.level == level && scope.x == x && scope.z == z) {
            if (enable) {
                scope.book.enableDirty++;
            } else {
                scope.book.readDirty++;
            }
        }
    }

    /**
     * Records which phase ran for the open column; close calls the packet uncertain unless both
     * the applied and enabled flags were set.
     */
    public static void applied(ClientLevel level, int x, int z, boolean enable) {
        Scope scope = CURRENT.get();
        if (scope != null && scope.level == level && scope.x == x && scope.z == z) {
            if (enable) {
                scope.enabled = true;
            } else {
                scope.applied = true;
            }
        }
    }

    public static String summary() {
        Book book = lastBook.get();
        return book == null ? "off/no native packets" : book.summary();
    }

    /**
     * One packet's observation window. Obtain it only from begin, call succeeded once the packet
     * applied, then close; without succeeded, close counts a failure and takes no after snapshot,
     * and a second close does nothing.
     */
    public static final class Scope implements AutoCloseable {
        private final Book book;
        private final ClientLevel level;
        private final LevelLightEngine engine;
        private final int x;
        private final int z;
        private final Source beforeSource;
        private final Lights beforeLight;
        private final boolean first;
        private final boolean unknown;
        /**
         * Engine light-run count at open; close requires it to have grown, showing a light pass
         * ran during the packet.
         */
        private final long beforeRuns;
        private final Scope previous;
        private final SuccessfulSectionReads reads;
        private final SectionReadSemanticObservation.PacketScope semantic;
        private boolean applied;
        private boolean enabled;
        private boolean succeeded;
        private boolean closed;

        private Scope(Book book, ClientLevel level, LevelLightEngine engine, int x, int z,
                      Source beforeSource, Lights beforeLight, boolean first, boolean unknown) {
            this.book = book;
            this.level = level;
            this.engine = engine;
            this.x = x;
            this.z = z;
            this.beforeSource = beforeSource;
            this.beforeLight = beforeLight;
            this.first = first;
            this.unknown = unknown;
            // Read before CURRENT is set, so if the engine lacks this interface the cast throws,
            // begin catches it, and the thread-local is left untouched.
            this.beforeRuns = ((NativePacketLightEngineState) engine).stellarAscent$lightRuns();
            this.previous = CURRENT.get();
            CURRENT.set(this);
            // The read witness: close checks that every section in the after snapshot was recorded
            // as read while this scope was open.
            this.reads = SuccessfulSectionReads.open();
            this.semantic = SectionReadSemanticObservation.beginPacket();
        }

        public void succeeded() {
            succeeded = true;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                // Packets and first are counted even when the packet failed.
                book.packets++;
                if (first) {
                    book.first++;
                }
                if (!succeeded) {
                    book.failed++;
                    return;
                }
                long started = System.nanoTime();
                try {
                    Source afterSource = source(level, x, z);
                    Lights afterLight = lights(engine, x, z);
                    // True only when every section object of the after snapshot is in the read
                    // witness; a missing after snapshot gives false.
                    boolean currentReads = afterSource != null && Arrays.stream(afterSource.sections())
                            .allMatch(section -> reads.contains(section.section()));
                    // When the snapshots are not comparable, sourceChanges returns the whole
                    // section count. For example, a cold column with 24 sections adds 24 to
                    // sectionsChanged.
                    int changes = sourceChanges(beforeSource, afterSource);
                    // Zero changes still count as a geometry change when the read witness is
                    // incomplete.
                    if (changes == 0 && currentReads) {
                        book.noGeometryChange++;
                    } else {
                        book.geometryChanged++;
                        book.sectionsChanged += Math.max(changes, 0);
                    }
                    // A missing snapshot on either side counts as changed heightmaps and sky
                    // sources.
                    boolean sameHeight = beforeSource != null && afterSource != null
                            && heightmapsSame(beforeSource.heightmaps(), afterSource.heightmaps());
                    boolean sameSkySources = beforeSource != null && afterSource != null
                            && Arrays.equals(beforeSource.skySources(), afterSource.skySources());
                    if (!sameHeight) {
                        book.heightmapsChanged++;
                    }
                    if (!sameSkySources) {
                        book.skySourcesChanged++;
                    }
                    // afterLight is never null here, because lights returns a value or throws; a
                    // missing before snapshot makes all three comparisons count as changes.
                    boolean sameValues = beforeLight != null && beforeLight.sameValues(afterLight);
                    boolean sameRepresentation = beforeLight != null
                            && beforeLight.sameRepresentation(afterLight);
                    boolean sameMeta = beforeLight != null && beforeLight.sameMetadata(afterLight);
                    if (!sameValues) {
                        book.lightChanged++;
                    }
                    if (!sameRepresentation) {
                        book.representationChanged++;
                    }
                    if (!sameMeta) {
                        book.lightMetadataChanged++;
                    }
                    // Any condition that makes the comparison untrustworthy marks the packet
                    // uncertain. Only some get a reason below; a replaced engine or unknown before
                    // light adds none here, since begin already recorded the latter.
                    boolean uncertain = unknown || !applied || !enabled || !currentReads
                            || beforeLight == null || beforeSource == null || afterSource == null
                            || engine != level.getLightEngine()
                            || ((NativePacketLightEngineState) engine).stellarAscent$lightRuns()
                            <= beforeRuns;
                    if (!applied || !enabled) {
                        book.uncertain("nativeBatchNotImmediate");
                    }
                    if (!currentReads) {
                        book.uncertain("actualReadWitnessMissing");
                    }
                    if (beforeSource == null || afterSource == null) {
                        book.uncertain("coldOrMissingNativeColumn");
                    }
                    if (((NativePacketLightEngineState) engine).stellarAscent$lightRuns() <= beforeRuns) {
                        book.uncertain("originalLightRunNotObserved");
                    }
                    if (uncertain) {
                        book.topologyUncertain++;
                    }
                    boolean hasBE = (beforeSource != null && beforeSource.hasBE())
                            || (afterSource != null && afterSource.hasBE());
                    if (hasBE) {
                        book.blockEntities++;
                    }
                    // Counts a repeat packet only when it is certain, with every comparison equal
                    // and no possible block entity in either snapshot.
                    if (!first && !uncertain && changes == 0 && sameHeight
                            && sameSkySources && sameValues && sameRepresentation
                            && sameMeta && !hasBE) {
                        book.wholeUnchanged++;
                    }
                    // A complete witness implies afterSource is present; storing the owner makes
                    // later packets on this chunk count as repeats.
                    if (currentReads) {
                        book.receipts.put(afterSource.chunk(), new WeakReference<>(afterSource.owner()));
                    }
                } catch (RuntimeException unsupported) {
                    book.topologyUncertain++;
                    book.uncertain("after:" + unsupported.getClass().getSimpleName() + ":" + unsupported.getMessage());
                } finally {
                    book.captureNanos += System.nanoTime() - started;
                }
            } finally {
                // The semantic scope closes before the read witness, and the witness closes even
                // if the semantic close throws. A cleanup failure also counts as failed, even for
                // a succeeded packet. CURRENT is restored in every case.
                try {
                    try {
                        if (semantic != null) {
                            semantic.close();
                        }
                    } finally {
                        reads.close();
                    }
                } catch (RuntimeException observerFailure) {
                    book.failed++;
                    book.uncertain("readScopeCleanup");
                } finally {
                    if (previous == null) {
                        CURRENT.remove();
                    } else {
                        CURRENT.set(previous);
                    }
                }
                // Logs at packets 1 to 4, every power of two and every multiple of 128, e.g. 1, 2,
                // 3, 4, 8, 16, 32, 64, 128, 256, 384.
                if (book.packets <= 4 || (book.packets & (book.packets - 1)) == 0 || book.packets % 128 == 0) {
                    StellarAscent.LOGGER.info("NATIVE PACKET LIGHT OBSERVATION: {}; all original direct dirty notifications executed immediately; additional model inputs NOT certified", book.summary());
                }
            }
        }
    }

    /**
     * Section object plus its palette revision; a difference in either counts as a changed
     * section.
     */
    private record Section(LevelChunkSection section, int revision) {}

    /**
     * Column snapshot: sections in chunk order, copied heightmap arrays, 256 lowest sky-source Y
     * values, and whether any section palette might hold a block-entity state.
     */
    private record Source(ClientSubLevel owner, LevelChunk chunk, Section[] sections,
                          Map<Heightmap.Types, long[]> heightmaps, int[] skySources,
                          boolean hasBE) {}

    /**
     * Qualifies only if the container has a plot at the column whose sub-level is a non-removed
     * ClientSubLevel with the streamed-surface name prefix.
     */
    private static boolean nativeAddress(ClientLevel level, int x, int z) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(x, z);
        SubLevel body = plot == null ? null : plot.getSubLevel();
        return body instanceof ClientSubLevel
                && !body.isRemoved()
                && body.getName() != null
                && body.getName().startsWith("Stellar Ascent streamed surface ");
    }

    /**
     * Returns null unless the plot's chunk is the same object the level's chunk source returns
     * without loading, so a chunk not yet visible in the level yields no snapshot.
     */
    private static Source source(ClientLevel level, int x, int z) {
        if (!nativeAddress(level, x, z)) {
            return null;
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container.getPlot(x, z);
        LevelChunk chunk = plot.getChunk(plot.toLocal(new ChunkPos(x, z)));
        if (chunk == null || chunk != level.getChunkSource().getChunk(x, z, false)) {
            return null;
        }
        LevelChunkSection[] actual = chunk.getSections();
        Section[] sections = new Section[actual.length];
        boolean be = false;
        for (int i = 0; i < actual.length; i++) {
            sections[i] = new Section(actual[i], ((SectionPaletteRevision) actual[i]).stellarAscent$paletteRevision());
            // maybeHas inspects the palette, so this can be true for a state the palette still
            // lists but no block uses.
            be |= actual[i].getStates().maybeHas(BlockBehaviour.BlockStateBase::hasBlockEntity);
        }
        EnumMap<Heightmap.Types, long[]> heights = new EnumMap<>(Heightmap.Types.class);
        for (var entry : chunk.getHeightmaps()) {
            // Cloned so the packet's later heightmap writes cannot alter the before snapshot.
            heights.put(entry.getKey(), entry.getValue().getRawData().clone());
        }
        // Lowest sky-source Y for each of the 16 by 16 columns, stored row-major by u.
        int[] sky = new int[16 * 16];
        for (int u = 0; u < 16; u++) {
            for (int v = 0; v < 16; v++) {
                sky[u * 16 + v] = chunk.getSkyLightSources().getLowestSourceY(u, v);
            }
        }
        return new Source((ClientSubLevel) plot.getSubLevel(), chunk, sections,
                heights, sky, be);
    }

    /**
     * Counts index positions whose section object or revision differs. Incomparable snapshots (one
     * missing, other owner or chunk, different length) return the after length, or 0 when after is
     * missing. For example, 3 of 24 sections with bumped revisions gives 3.
     */
    private static int sourceChanges(Source before, Source after) {
        if (before == null || after == null || before.owner() != after.owner()
                || before.chunk() != after.chunk()
                || before.sections().length != after.sections().length) {
            return after == null ? 0 : after.sections().length;
        }
        int changes = 0;
        for (int i = 0; i < before.sections().length; i++) {
            if (before.sections()[i].section() != after.sections()[i].section()
                    || before.sections()[i].revision() != after.sections()[i].revision()) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Requires the same heightmap types and element-equal arrays for each type.
     */
    private static boolean heightmapsSame(Map<Heightmap.Types, long[]> left, Map<Heightmap.Types, long[]> right) {
        if (!left.keySet().equals(right.keySet())) {
            return false;
        }
        for (var key : left.keySet()) {
            if (!Arrays.equals(left.get(key), right.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Queued, visible and updating light for one section; the two comparisons differ only in which
     * PackedLightImage check they use.
     */
    private record Triple(PackedLightImage queued, PackedLightImage visible,
                          PackedLightImage updating) {
        boolean sameValues(Triple other) {
            return PackedLightImage.same(queued, other.queued)
                    && PackedLightImage.same(visible, other.visible)
                    && PackedLightImage.same(updating, other.updating);
        }

        boolean sameRepresentation(Triple other) {
            return PackedLightImage.exact(queued, other.queued)
                    && PackedLightImage.exact(visible, other.visible)
                    && PackedLightImage.exact(updating, other.updating);
        }
    }

    /**
     * present separates a stored top for the column from the map's default return value, which top
     * takes when nothing is stored.
     */
    private record Sky(int lowest, int defaultTop, int top, boolean present) {}

    /**
     * Per-section status bytes and triples indexed from the minimum light section. The sky fields
     * are null for block light, and enabled, status and sky are compared only by sameMetadata.
     */
    private record Layer(boolean enabled, byte[] status, Triple[] cells,
                         Sky visibleSky, Sky updatingSky) {
        boolean sameValues(Layer other) {
            if (other == null || cells.length != other.cells.length) {
                return false;
            }
            for (int i = 0; i < cells.length; i++) {
                if (!cells[i].sameValues(other.cells[i])) {
                    return false;
                }
            }
            return true;
        }

        boolean sameRepresentation(Layer other) {
            if (other == null || cells.length != other.cells.length) {
                return false;
            }
            for (int i = 0; i < cells.length; i++) {
                if (!cells[i].sameRepresentation(other.cells[i])) {
                    return false;
                }
            }
            return true;
        }

        boolean sameMetadata(Layer other) {
            return other != null && enabled == other.enabled
                    && Arrays.equals(status, other.status)
                    && Objects.equals(visibleSky, other.visibleSky)
                    && Objects.equals(updatingSky, other.updatingSky);
        }
    }

    /**
     * Every comparison first requires the same minimum light section; other must be non-null.
     */
    private record Lights(int min, Layer block, Layer sky) {
        boolean sameValues(Lights other) {
            return min == other.min
                    && sameLayerValues(block, other.block)
                    && sameLayerValues(sky, other.sky);
        }

        boolean sameRepresentation(Lights other) {
            return min == other.min
                    && sameLayerRepresentation(block, other.block)
                    && sameLayerRepresentation(sky, other.sky);
        }

        boolean sameMetadata(Lights other) {
            return min == other.min
                    && sameLayerMeta(block, other.block)
                    && sameLayerMeta(sky, other.sky);
        }
    }

    /**
     * A missing layer equals only another missing layer.
     */
    private static boolean sameLayerValues(Layer left, Layer right) {
        return left == null ? right == null : left.sameValues(right);
    }

    private static boolean sameLayerRepresentation(Layer left, Layer right) {
        return left == null ? right == null : left.sameRepresentation(right);
    }

    private static boolean sameLayerMeta(Layer left, Layer right) {
        return left == null ? right == null : left.sameMetadata(right);
    }

    /**
     * Exact class checks here and in layer, and in image, reject subclasses so the accessor casts
     * read known fields. The IllegalArgumentException ends up as an uncertainty reason in begin or
     * close.
     */
    private static Lights lights(LevelLightEngine engine, int x, int z) {
        if (engine.getClass() != LevelLightEngine.class) {
            throw new IllegalArgumentException("Unknown client light engine");
        }
        NativePacketLightEngineAccess access = (NativePacketLightEngineAccess) engine;
        int min = engine.getMinLightSection();
        int count = engine.getLightSectionCount();
        return new Lights(min,
                layer(access.stellarAscent$blockLight(), false, x, z, min, count),
                layer(access.stellarAscent$skyLight(), true, x, z, min, count));
    }

    /**
     * Snapshots sections min through min + count - 1 of the column; with min -1 and count 3 it
     * reads sections -1, 0 and 1. Returns null when the engine has no such layer.
     */
    private static Layer layer(LightEngine<?, ?> engine, boolean sky, int x, int z,
                               int min, int count) {
        if (engine == null) {
            return null;
        }
        if (engine.getClass() != (sky ? SkyLightEngine.class : BlockLightEngine.class)) {
            throw new IllegalArgumentException("Unknown layer engine");
        }
        LayerLightSectionStorage<? extends DataLayerStorageMap<?>> storage =
                (LayerLightSectionStorage<? extends DataLayerStorageMap<?>>)
                        ((NativePacketLightLayerAccess) engine).stellarAscent$lightStorage();
        if (storage.getClass() != (sky ? SkyLightSectionStorage.class : BlockLightSectionStorage.class)) {
            throw new IllegalArgumentException("Unknown layer storage");
        }
        NativePacketLightStorageAccess access = (NativePacketLightStorageAccess) storage;
        DataLayerStorageMap<? extends DataLayerStorageMap<?>> visible =
                (DataLayerStorageMap<? extends DataLayerStorageMap<?>>) access.stellarAscent$visibleLight();
        DataLayerStorageMap<? extends DataLayerStorageMap<?>> updating =
                (DataLayerStorageMap<? extends DataLayerStorageMap<?>>) access.stellarAscent$updatingLight();
        // These map types are compared by fully qualified name rather than by class literal.
        String mapName = sky
                ? "net.minecraft.world.level.lighting.SkyLightSectionStorage$SkyDataLayerStorageMap"
                : "net.minecraft.world.level.lighting.BlockLightSectionStorage$BlockDataLayerStorageMap";
        if (!visible.getClass().getName().equals(mapName)
                || !updating.getClass().getName().equals(mapName)) {
            throw new IllegalArgumentException("Unknown layer map");
        }
        Triple[] triples = new Triple[count];
        byte[] states = new byte[count];
        for (int i = 0; i < count; i++) {
            long at = SectionPos.asLong(x, min + i, z);
            states[i] = access.stellarAscent$lightStates().get(at);
            triples[i] = new Triple(image(access.stellarAscent$queuedLight().get(at)),
                    image(visible.getLayer(at)),
                    image(updating.getLayer(at)));
        }
        // Per-column data (light enabled, sky tops) is keyed by the section position with y 0.
        long column = SectionPos.asLong(x, 0, z);
        return new Layer(access.stellarAscent$lightEnabled(column), states, triples,
                sky ? sky(visible, column) : null,
                sky ? sky(updating, column) : null);
    }

    /**
     * Captures the map's lowest sky value, the default top, the column's top and whether the
     * column has its own entry.
     */
    private static Sky sky(DataLayerStorageMap<?> map, long column) {
        NativePacketLightSkyAccess access = (NativePacketLightSkyAccess) map;
        Long2IntOpenHashMap tops = access.stellarAscent$skyTops();
        return new Sky(access.stellarAscent$skyLowest(), tops.defaultReturnValue(),
                tops.get(column), tops.containsKey(column));
    }

    /**
     * Copies the layer's bytes with its default so later light updates cannot change the snapshot;
     * no layer gives null.
     */
    private static PackedLightImage image(DataLayer layer) {
        if (layer == null) {
            return null;
        }
        if (layer.getClass() != DataLayer.class) {
            throw new IllegalArgumentException("Unknown DataLayer");
        }
        NativePacketLightDataAccess access = (NativePacketLightDataAccess) layer;
        return PackedLightImage.copy(access.stellarAscent$lightBytes(),
                access.stellarAscent$lightDefault());
    }

    /**
     * Static-only holder; never instantiated.
     */
    private NativePacketLightObservation() {}
}
