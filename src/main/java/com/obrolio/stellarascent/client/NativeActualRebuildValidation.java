/*
 * Drives Minecraft's own section rebuild tasks, created by createCompileTask and run through the
 * reflected RebuildTask.doTask, against private 3x3 chunk scenes built from new chunks on the
 * client thread. It checks publication order, GPU uploads, global block entities, terminal state
 * and cleanup, and proves the live render data is left as it was. Each entry point installs a
 * Scope in the ACTIVE thread-local. The public static callbacks return at once unless that scope
 * exists and the task or section belongs to it; otherwise they record futures, compiler Results,
 * queued uploads and publication counts into it. Jobs are created, run and drained explicitly, so
 * the fixture picks the order of compile, upload and publication. Every entry point ends with
 * cleanup, ACTIVE.remove and a GL binding restore, then checks that caller state is unchanged.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.mixin.NativeCompiledPublicationAccess;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.obrolio.stellarascent.mixin.RenderChunkSnapshotAccess;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.objects.Object2ByteLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ByteMap;
import it.unimi.dsi.fastutil.objects.ObjectList;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.SectionBufferBuilderPool;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelDataManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class NativeActualRebuildValidation {
    /**
     * Per-thread fixture state, null outside a run. Every entry point requires it to be null on
     * entry and removes it in a finally block. A callback made on another thread, or after a run,
     * therefore sees null and returns without effect.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    /**
     * True only while benchmarkFaceKeys runs, because that is the only caller that builds a Scope
     * with deferredCompilerCapture set.
     */
    static boolean faceBenchmarkActive() {
        Scope scope = ACTIVE.get();
        return scope != null && scope.deferredCompilerCapture;
    }

    /**
     * Copied bytes of one compiled render layer: the vertex data, the index data (null when the
     * mesh had no separate index buffer) and the draw-state index count. The copies stay valid
     * after the MeshData buffers are closed by the upload, so they can later be compared with GPU
     * readbacks and with other jobs.
     */
    private record Layer(byte[] vertices, byte[] indices, int indexCount) {
    }

    /**
     * Fixture bookkeeping for one rebuild task, keyed by task identity in Scope.jobs. future comes
     * from run, from the benchmark's direct doTask call, or from the scheduler callback. pack is
     * the job's private builder pack until releasePack clears it. deferred holds benchmark Results
     * until they are captured after timing.
     */
    private static final class Job {
        final Object task;
        final NativeCompileSource.Source source;
        final long floor;
        final Map<RenderType, Layer> layers = new IdentityHashMap<>();
        /**
         * Compiler Result handles owned by this job; releasePack requires each one to have been
         * closed exactly once before the pack may close.
         */
        final List<ByteBufferBuilder.Result> resources = new ArrayList<>();
        CompletableFuture<?> future; SectionBufferBuilderPack pack;
        SectionCompiler.Results deferred;

        Job(Object task, NativeCompileSource.Source source) {
            this.task = task; this.source = source;
            // Completion count the task read when it was created. It serves as the receipt floor,
            // and exercise checks it is at least a nonce sampled after an earlier job completed.
            this.floor = ((NativeCompileFenceTask) task).stellarAscent$creationCompletions();
        }
    }

    /**
     * A layer upload held back by the redirected executor, tagged with its task so drain can run
     * one job's uploads while other jobs' uploads stay pending.
     */
    private record Upload(Object task, Runnable runnable) {
    }

    /**
     * Everything one fixture run observes and owns, so the callbacks can filter by membership and
     * cleanup can undo it all.
     */
    private static final class Scope {
        final VanillaChunkedSubLevelRenderData owner;
        final LevelRenderer renderer;
        final boolean ownedScheduler;
        final boolean deferredCompilerCapture;
        /**
         * Private sections and their scenes. own() refuses a third entry, so the map never holds
         * more than two.
         */
        final IdentityHashMap<SectionRenderDispatcher.RenderSection, Scene> sections = new IdentityHashMap<>();
        /**
         * Each private section's per-layer VertexBuffer mapped back to its section, so executor()
         * can recognise uploads aimed at private storage.
         */
        final IdentityHashMap<VertexBuffer, SectionRenderDispatcher.RenderSection> buffers = new IdentityHashMap<>();
        final IdentityHashMap<Object, Job> jobs = new IdentityHashMap<>();
        /**
         * Result to close count. track starts each entry at 0, closed() adds one per close, and
         * cleanup requires every count to be exactly 1.
         */
        final IdentityHashMap<ByteBufferBuilder.Result, Integer> closes = new IdentityHashMap<>();
        /**
         * Block entities created by the scenes; cleanup removes them from the renderer's global
         * set and global() compares their membership.
         */
        final Set<BlockEntity> entities = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Occlusion-graph propagation queues seen so far. It is an identity set, so capturing the
         * same queue again adds nothing.
         */
        final Set<Queue<?>> eventQueues = Collections.newSetFromMap(new IdentityHashMap<>());
        final ArrayList<Upload> uploads = new ArrayList<>();
        final ArrayList<SectionBufferBuilderPack> packs = new ArrayList<>();
        final ArrayList<SectionRenderDispatcher> privateDispatchers = new ArrayList<>();
        /**
         * One-shot injections: when the named task reaches the matching callback, both fields are
         * cleared and the runnable runs once.
         */
        Object beforeEntitiesTask; Object beforeCompiledTask;
        Runnable beforeEntities; Runnable beforeCompiled;
        /**
         * closing is set during owned-scheduler teardown so originalFuture ignores tasks it never
         * registered instead of failing.
         */
        Runnable beforeSchedulerClear; boolean closing;
        /**
         * Counts of publications and global block-entity effects seen for private sections; verify
         * requires at least 8 of each.
         */
        int originalPublications; int originalEntityEffects;

        Scope(VanillaChunkedSubLevelRenderData owner) {
            this(owner, false, false);
        }

        Scope(VanillaChunkedSubLevelRenderData owner, boolean ownedScheduler) {
            this(owner, ownedScheduler, false);
        }

        Scope(VanillaChunkedSubLevelRenderData owner, boolean ownedScheduler, boolean deferredCompilerCapture) {
            this.owner = owner;
            this.ownedScheduler = ownedScheduler;
            this.deferredCompilerCapture = deferredCompilerCapture;
            this.renderer = Minecraft.getInstance().levelRenderer;
            // Queues are captured before any private section exists, so queues already present at
            // the start are also purged later.
            captureQueues(this);
        }

        /**
         * Registers a section as private. actual must equal ownedScheduler: in the
         * private-dispatcher runs the section is a detached object the owner does not return for
         * its position, while in the owned-scheduler run it must be the owner's own slot. A third
         * section, or one already claimed by a compile source owner, fails.
         */
        void own(SectionRenderDispatcher.RenderSection section, Scene scene) {
            boolean actual = owner.getRenderSection(SectionPos.of(section.getOrigin())) == section;
            check(sections.size() < 2 && actual == ownedScheduler
                    && NativeCompileSource.owner(section) == null, "Rebuild fixture private slot ownership changed");
            sections.put(section, scene);
            // All layer buffers are recorded so executor() can map an upload back to this section.
            for (RenderType layer : RenderType.chunkBufferLayers()) buffers.put(section.getBuffer(layer), section);
            ((RenderSectionExtension) section).sable$setListening(ownedScheduler);
        }
    }

    /**
     * Records the future that the scheduler produced for a registered task, only in
     * owned-scheduler mode. During teardown an unknown task is ignored; otherwise an unknown task,
     * or a second future for the same task, fails.
     */
    public static void originalFuture(Object task, CompletableFuture<?> future) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.ownedScheduler) return;
        Job job = scope.jobs.get(task);
        if (job == null && scope.closing) return;
        check(job != null && job.future == null, "Original scheduler ran an unregistered/repeated private task");
        job.future = future;
    }

    /**
     * Runs the pending action at most once, and only for this scope's owner. The field is cleared
     * before the action runs, so a re-entrant call finds null.
     */
    public static void beforeSchedulerClear(VanillaChunkedSubLevelRenderData owner) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.ownedScheduler || scope.owner != owner) return;
        Runnable action = scope.beforeSchedulerClear;
        scope.beforeSchedulerClear = null;
        if (action != null) action.run();
    }

    /**
     * Returns the scope's owner only for sections registered in the active scope, and null for
     * every other section or when no scope is active.
     */
    static VanillaChunkedSubLevelRenderData privateOwner(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        return scope != null && scope.sections.containsKey(section) ? scope.owner : null;
    }

    /**
     * Builds a compile source from the scene's private palette rather than the world chunk.
     * Palette revision 0 returns null; any other revision yields a source at the section's packed
     * position.
     */
    static NativeCompileSource.Source privateSource(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        Scene scene = scope == null ? null : scope.sections.get(section);
        if (scene == null) return null;
        int revision = ((SectionPaletteRevision) scene.palette).stellarAscent$paletteRevision();
        return revision == 0 ? null : new NativeCompileSource.Source(scope.owner, scene.palette, revision,
                SectionPos.asLong(section.getOrigin()));
    }

    /**
     * Receives compiler Results for a task; unknown tasks are ignored. In benchmark mode the
     * Results are parked unread in job.deferred, so copying the bytes happens outside the timed
     * doTask call. They must be the first Results for that job and come from a RebuildTask.
     */
    public static void compiled(Object task, SectionCompiler.Results result) {
        Scope scope = ACTIVE.get();
        Job job = scope == null ? null : scope.jobs.get(task);
        if (job == null) return;
        if (scope.deferredCompilerCapture) {
            check(job.deferred == null && job.layers.isEmpty()
                    && task.getClass().getName().endsWith("$RebuildTask"),
                    "Benchmark received repeated/foreign compiler Results");
            job.deferred = result;
            return;
        }
        captureCompilerResult(scope, job, result);
    }

    /**
     * Copies every rendered layer and registers its ByteBufferBuilder.Result handles for close
     * counting. The handles are read from MeshData's private fields, because the accessors return
     * plain ByteBuffers rather than their owning Results. At least one layer must exist, and the
     * scene's beacon must be among the global block entities, so every captured compile needs a
     * scene holding a beacon.
     */
    private static void captureCompilerResult(Scope scope, Job job, SectionCompiler.Results result) {
        Object task = job.task;
        check(task.getClass().getName().endsWith("$RebuildTask") && job.layers.isEmpty(),
                "Original rebuild compiler provenance was lost");
        for (Map.Entry<RenderType, MeshData> entry : result.renderedLayers.entrySet()) {
            MeshData mesh = entry.getValue();
            ByteBufferBuilder.Result vertex = (ByteBufferBuilder.Result) get(mesh, "vertexBuffer");
            ByteBufferBuilder.Result index = (ByteBufferBuilder.Result) get(mesh, "indexBuffer");
            // The vertex Result is always tracked; an index Result exists only for layers with
            // their own index data and is tracked only then.
            track(scope, job, vertex);
            if (index != null) track(scope, job, index);
            job.layers.put(entry.getKey(), new Layer(bytes(mesh.vertexBuffer()),
                    mesh.indexBuffer() == null ? null : bytes(mesh.indexBuffer()), mesh.drawState().indexCount()));
        }
        check(!job.layers.isEmpty(), "Original compiler emitted no real fixture geometry");
        // The task's fence owner is the private section, which is the key for the scene lookup.
        Scene scene = scope.sections.get(((NativeCompileFenceTask) task).stellarAscent$fenceOwner());
        check(scene.beacon != null && result.globalBlockEntities.contains(scene.beacon),
                "Actual compiler did not retain the real beacon as a global block entity");
    }

    /**
     * Caps tracked results at 128 per scope and refuses a Result seen before; each new entry
     * starts with zero closes.
     */
    private static void track(Scope scope, Job job, ByteBufferBuilder.Result result) {
        check(scope.closes.size() < 128 && !scope.closes.containsKey(result),
                "Repeated/unbounded original rebuild result ownership");
        scope.closes.put(result, 0);
        job.resources.add(result);
    }

    /**
     * Counts a close only for tracked results; closes of any other Result pass through unrecorded.
     */
    public static void closed(ByteBufferBuilder.Result result) {
        Scope scope = ACTIVE.get();
        if (scope != null && scope.closes.containsKey(result))
            scope.closes.put(result, scope.closes.get(result) + 1);
    }

    /**
     * Replaces the upload executor for meshes bound for private VertexBuffers. The upload runnable
     * is queued in scope.uploads with its task instead of running, so drain decides when it
     * publishes. The current task comes from the upload context and must be a registered job whose
     * fence owner is the buffer's section. Other buffers keep the executor they were given.
     */
    public static Executor executor(Executor original, MeshData mesh, VertexBuffer buffer) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.buffers.containsKey(buffer)) return original;
        CompileTaskCancellation task = NativeCompileUploadContext.SCOPE.current();
        Job job = scope.jobs.get(task);
        check(job != null && ((NativeCompileFenceTask) task).stellarAscent$fenceOwner() == scope.buffers.get(buffer),
                "Original layer queue lost its real rebuild witness");
        return runnable -> {
            // At most 64 uploads may wait; a larger queue means jobs were never drained.
            check(scope.uploads.size() < 64, "Unbounded private rebuild upload queue");
            scope.uploads.add(new Upload(task, runnable));
        };
    }

    /**
     * Fires the injected action once when the armed task reaches its block-entity step. exercise
     * uses it to run and publish a newer job before the older task continues.
     */
    public static void beforeEntities(Object task, SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.sections.containsKey(section)) return;
        if (scope.beforeEntitiesTask == task) {
            Runnable action = scope.beforeEntities;
            scope.beforeEntitiesTask = null; scope.beforeEntities = null; action.run();
        }
    }

    /**
     * Same one-shot injection, fired when the armed task reaches its compiled-publication step.
     */
    public static void beforeCompiled(Object task, SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.sections.containsKey(section)) return;
        if (scope.beforeCompiledTask == task) {
            Runnable action = scope.beforeCompiled;
            scope.beforeCompiledTask = null; scope.beforeCompiled = null; action.run();
        }
    }

    /**
     * Recaptures the graph queues right before a private section publishes, so any queue in place
     * at that moment joins the purge set.
     */
    public static void beforeRendererPublication(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        if (scope != null && scope.sections.containsKey(section)) captureQueues(scope);
    }

    public static void afterRendererPublication(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        if (scope == null || !scope.sections.containsKey(section)) return;
        // Counts the publication and recaptures queues again, since a queue that appeared during
        // publication must also be purged.
        scope.originalPublications++; captureQueues(scope);
    }

    public static void afterEntities(SectionRenderDispatcher.RenderSection section) {
        Scope scope = ACTIVE.get();
        if (scope != null && scope.sections.containsKey(section)) scope.originalEntityEffects++;
    }

    /**
     * Full private rebuild run at the position of a live, neighbor-ready section. It checks
     * preconditions, picks the witness, runs exercise and closedLayers under a fresh Scope, and
     * requires 16 jobs and at least 8 publications and 8 entity effects. It then cleans up and
     * proves the live section kept its slot and source. With coalescing enabled it also runs
     * ownedScheduler afterwards.
     */
    static void verify() {
        check(NativeCompileSource.PROTOTYPE && Minecraft.getInstance().isSameThread()
                && ACTIVE.get() == null,
                "Actual rebuild qualification is an isolated opted-in client-thread fixture");
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel body = ClientHugeWorld.body();
        check(body != null && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData,
                "No native owner for rebuild qualification");
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) body.getRenderData();
        SectionRenderDispatcher dispatcher = ((NativeHandoffRenderAccess) data).stellarAscent$dispatcher();
        SectionRenderDispatcher.RenderSection witness = null;
        NativeCompileSource.Source live = null;
        // Takes the first section that has a native source, lies wholly inside build height, is
        // outside the legacy sun volume and has all neighbors. With a maximum build height of 320,
        // an origin at y 304 passes because 304 + 15 = 319 < 320.
        for (SectionRenderDispatcher.RenderSection candidate : data.allRenderSections()) {
            NativeCompileSource.Source source = NativeCompileSource.current(candidate);
            int y = candidate.getOrigin().getY();
            if (source != null && y >= mc.level.getMinBuildHeight() && y + 15 < mc.level.getMaxBuildHeight()
                    && outsideLegacySunVolume(candidate.getOrigin()) && candidate.hasAllNeighbors()) {
                witness = candidate; live = source; break;
            }
        }
        check(witness != null, "No received native section with original neighbor readiness");
        // Snapshots GL bindings and the immediate-buffer field before any private upload can
        // change them.
        Bindings bindings = new Bindings();
        BlockPos at = witness.getOrigin().immutable();
        Scope scope = new Scope(data);
        ACTIVE.set(scope);
        int jobs; int resources; int publications; int entityEffects;
        try {
            // Scene builds new, unloaded LevelChunks at the witness position, so the private
            // compile never reads or writes the live chunk.
            Scene scene = new Scene(mc.level, SectionPos.of(at), scope.entities);
            // Index -1 goes to the section constructor; the other private sections use -2, -11 and
            // -12.
            SectionRenderDispatcher.RenderSection section = privateSection(scope, dispatcher, scene, -1);
            check(section.hasAllNeighbors(), "Private original rebuild neighbor check failed");
            exercise(scope, section, scene);
            closedLayers(scope, at);
            // Exactly 16 jobs. exercise creates 14: a, b, c, d, completedBeforeCreate,
            // afterCompletion, the three late jobs, the three jobs their injections create, empty
            // and reset. closedLayers adds two more, and create refuses a seventeenth.
            check(scope.jobs.size() == 16 && scope.originalPublications >= 8
                    && scope.originalEntityEffects >= 8, "Required actual rebuild publication branches were not reached");
            jobs = scope.jobs.size(); resources = scope.closes.size();
            publications = scope.originalPublications; entityEffects = scope.originalEntityEffects;
        } finally {
            // The nested finally keeps ACTIVE.remove and the binding restore running even when
            // cleanup throws.
            try { cleanup(scope); } finally { ACTIVE.remove(); bindings.close(); }
        }
        // Checked after close: the VAO, buffer bindings and immediate buffer must all match the
        // snapshot.
        bindings.requireRestored();
        check(ACTIVE.get() == null && NativeCompileUploadContext.SCOPE.current() == null,
                "Actual rebuild context leaked");
        // The live witness must still report an equal source and remain the owner's slot at its
        // position.
        check(live != null && live.equals(NativeCompileSource.current(witness))
                && data.getRenderSection(SectionPos.of(witness.getOrigin())) == witness,
                "Rebuild fixture changed a live palette or slot");
        StellarAscent.LOGGER.info(
                "NATIVE ACTUAL REBUILD TASK PARITY PASSED: {} original createCompileTask/doTask jobs, {} owned original Results closed once, {} accepted original compiled and {} global-BE effects; private 3x3 real chunk snapshots, A/B delayed layer uploads, before/after-snapshot dirty C +receipt nonce, late final compiled/global-BE/EMPTY rejection, real beacon cleanup, reset/recycle, actual closed private dispatcher layer payloads, exact original compiler vertex/water GPU bytes; no live palettes/slots/scheduler changes",
                jobs, resources, publications, entityEffects);
        if (NativeCompileCoalescing.ENABLED) StellarAscent.LOGGER.info(
                "NATIVE ORIGINAL TASK TERMINALS PASSED: {} actual original RebuildTask futures publish queued/pending/real terminal metadata, including original SUCCESSFUL after fenced late compiled/EMPTY rejection and CANCELLED after original cancellation; no completion status alone acknowledges ownership or freshness",
                jobs);
        if (NativeCompileCoalescing.ENABLED) ownedScheduler();
    }

    /**
     * Compiles one frozen, tinted private section three times through the real rebuild task. The
     * first compile runs with the native biome winner memo active; the next two run inside
     * NativeBiomeWinnerMemo.reference() scopes. The two reference runs must match byte for byte
     * before the memo run is compared with them, so nondeterminism in the compiler cannot be
     * blamed on the memo. Byte diagnostics for both pairs are logged before the assertions run.
     */
    static void verifyBiomeWinners() {
        check(NativeBiomeWinnerMemo.ENABLED && NativeCompileSource.PROTOTYPE
                && Minecraft.getInstance().isSameThread() && ACTIVE.get() == null,
                "Biome winner compiler proof requires separate original-task observers");
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel body = ClientHugeWorld.body();
        check(body != null && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData,
                "No actual native owner for biome winner proof");
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) body.getRenderData();
        SectionRenderDispatcher dispatcher = ((NativeHandoffRenderAccess) data).stellarAscent$dispatcher();
        SectionRenderDispatcher.RenderSection witness = null;
        NativeCompileSource.Source live = null;
        for (SectionRenderDispatcher.RenderSection candidate : data.allRenderSections()) {
            NativeCompileSource.Source source = NativeCompileSource.current(candidate);
            int y = candidate.getOrigin().getY();
            if (source != null && y >= mc.level.getMinBuildHeight() && y + 15 < mc.level.getMaxBuildHeight()
                    && outsideLegacySunVolume(candidate.getOrigin()) && candidate.hasAllNeighbors()) {
                witness = candidate; live = source; break;
            }
        }
        check(witness != null, "No real native neighbor-ready source for biome winner compiler proof");
        Bindings bindings = new Bindings();
        Scope scope = new Scope(data);
        ACTIVE.set(scope);
        long hits = 0L; long calls = 0L; int layers = 0; int vertices = 0;
        try {
            Scene scene = new Scene(mc.level, SectionPos.of(witness.getOrigin()), scope.entities);
            // prepare(0) places the stone, water and beacon that captureCompilerResult requires;
            // tint then adds grass and leaves, whose colors depend on biome.
            scene.prepare(0); scene.tint();
            SectionRenderDispatcher.RenderSection section = privateSection(scope, dispatcher, scene, -11);
            check(section.hasAllNeighbors(), "Tinted original rebuild lost neighbor readiness");
            // Revision is recorded so the inputs can be shown unchanged across all three compiles.
            int revision = ((SectionPaletteRevision) scene.palette).stellarAscent$paletteRevision();

            // lastJob must change across the memo run, proving that compile closed its own winner
            // scope; hits and calls are then read from that scope.
            NativeBiomeWinnerMemo.Totals before = NativeBiomeWinnerMemo.lastJob();
            // Each of the three jobs gets a fresh single-use cache, so each snapshots the same
            // frozen scene.
            Job memo = create(scope, section, scene.cache(null));
            run(scope, memo); drain(scope, memo); verifyGpu(section, memo);
            global(scope, section, scene.beacon);
            NativeBiomeWinnerMemo.Totals after = NativeBiomeWinnerMemo.lastJob();
            check(after != null && after != before,
                    "Actual tinted original compiler did not close its own winner scope");
            hits = after.hits(); calls = after.calls();
            check(calls > 0L && hits > 0L,
                    "Actual tinted original compiler produced no positive native winner-job hits");

            Job original = create(scope, section, scene.cache(null));
            // The reference scope covers only doTask and the upload drain; the GPU and
            // block-entity checks run after it closes.
            try (NativeBiomeWinnerMemo.Scope reference = NativeBiomeWinnerMemo.reference()) {
                run(scope, original); drain(scope, original);
            }
            verifyGpu(section, original); global(scope, section, scene.beacon);
            Job repeated = create(scope, section, scene.cache(null));
            try (NativeBiomeWinnerMemo.Scope reference = NativeBiomeWinnerMemo.reference()) {
                run(scope, repeated); drain(scope, repeated);
            }
            verifyGpu(section, repeated); global(scope, section, scene.beacon);
            compareBiomeBytes("winner/original", memo, original);
            compareBiomeBytes("original/original", original, repeated);
            // Palette revision and each job's source must be unchanged, so all three compiles saw
            // equal inputs.
            check(((SectionPaletteRevision) scene.palette).stellarAscent$paletteRevision() == revision
                    && memo.source.equals(original.source) && original.source.equals(repeated.source),
                    "Biome winner compiler inputs changed between actual original tasks");
            // The reference-against-reference control is checked first; only when it is
            // byte-identical does a memo difference mean anything.
            check(!different(original, repeated),
                    "Original same-frozen-source compiler control is not all-byte deterministic; retain diagnostic evidence before attributing winner differences");
            check(!different(memo, original),
                    "Biome winner changed actual original compiler vertex/index bytes or layer/count membership");
            // Layer count and total vertex bytes of the reference job, reported in the log.
            for (Layer layer : original.layers.values()) { layers++; vertices += layer.vertices.length; }
        } finally {
            try { cleanup(scope); } finally { ACTIVE.remove(); bindings.close(); }
        }
        bindings.requireRestored();
        check(live != null && live.equals(NativeCompileSource.current(witness))
                && data.getRenderSection(SectionPos.of(witness.getOrigin())) == witness,
                "Biome winner proof changed live palette/slot ownership");
        StellarAscent.LOGGER.info(
                "NATIVE BIOME WINNER ORIGINAL COMPILER GPU PARITY PASSED: nativeCalls={} nativeHits={} layers={} vertexBytes={}; winner-first then reference-masked real createCompileTask/doTask on one frozen tinted private3x3 source, exact original vertices/water indices/logical counts and both actual VBO readbacks, original futures/results closed once, private beacon/GL/queue cleanup; no live palettes/slots altered",
                calls, hits, layers, vertices);
    }

    /**
     * Logs, without failing, the per-layer differences between two jobs over the union of their
     * layer types. A layer present in only one job logs its presence flags. Otherwise it counts
     * differing vertex bytes over the shorter length, the first differing offset, and the
     * differences at offset 31 within the vertex stride. For index bytes it gives the first offset
     * and count when both layers have indices.
     */
    private static void compareBiomeBytes(String pair, Job first, Job second) {
        Set<RenderType> types = Collections.newSetFromMap(new IdentityHashMap<>());
        types.addAll(first.layers.keySet()); types.addAll(second.layers.keySet());
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        for (RenderType type : types) {
            Layer a = first.layers.get(type); Layer b = second.layers.get(type);
            if (a == null || b == null) {
                StellarAscent.LOGGER.info(
                        "NATIVE BIOME WINNER COMPILER BYTE DIAGNOSTIC: pair={} layer={} firstPresent={} secondPresent={}",
                        pair, type, a != null, b != null);
                continue;
            }
            int firstVertex = -1; int vertexDifferences = 0; int stride31Differences = 0;
            for (int i = 0; i < Math.min(a.vertices.length, b.vertices.length); i++) {
                if (a.vertices[i] == b.vertices[i]) continue;
                if (firstVertex < 0) firstVertex = i;
                vertexDifferences++;
                // Byte i lies at offset i % stride within its vertex; with stride s, byte 2s + 31
                // counts as offset 31 of the third vertex.
                if (i % stride == 31) stride31Differences++;
            }
            int firstIndex = -1; int indexDifferences = 0;
            if (a.indices != null && b.indices != null)
                for (int i = 0; i < Math.min(a.indices.length, b.indices.length); i++) {
                    if (a.indices[i] == b.indices[i]) continue;
                    if (firstIndex < 0) firstIndex = i;
                    indexDifferences++;
                }
            StellarAscent.LOGGER.info(
                    "NATIVE BIOME WINNER COMPILER BYTE DIAGNOSTIC: pair={} layer={} indexCounts={}/{} vertexLengths={}/{} indexLengths={}/{} firstVertexByte={} vertexStride={} offsetInStride={} firstVertexValues={}/{} differingVertexBytes={} offset31Differences={} firstIndexByte={} differingIndexBytes={}; inputs unchanged, all-byte assertion retained",
                    pair, type, a.indexCount, b.indexCount, a.vertices.length, b.vertices.length,
                    a.indices == null ? -1 : a.indices.length,
                    b.indices == null ? -1 : b.indices.length, firstVertex, stride,
                    firstVertex < 0 ? -1 : firstVertex % stride,
                    firstVertex < 0 ? -1 : Byte.toUnsignedInt(a.vertices[firstVertex]),
                    firstVertex < 0 ? -1 : Byte.toUnsignedInt(b.vertices[firstVertex]),
                    vertexDifferences, stride31Differences, firstIndex, indexDifferences);
        }
    }

    /**
     * Times the rebuild doTask on a fixed private face-mixture section, with the mode for each
     * iteration chosen by NativeFaceKeyCompilerBenchmark.originalAt. It refuses to run unless the
     * other native compile options are off, thread CPU and allocation accounting are already on,
     * and the fixed anchor is a live neighbor-ready section. Each iteration fingerprints the
     * inputs and times only the reflective doTask call. Capture, upload and comparison with the
     * first job's output all happen outside the timer.
     */
    public static void benchmarkFaceKeys() {
        check(NativeFaceKeyCompilerBenchmark.ENABLED && NativeCompileSource.PROTOTYPE
                && !NativeCompileCoalescing.ENABLED && !NativeBiomeWinnerMemo.ENABLED
                && !NativeBiomeDistanceMemo.productionEnabled() && !NativeBiomeDistanceReplay.ENABLED
                && Boolean.getBoolean("stellarascent.hugeClientPerformanceChecksOnly")
                && !GpuFrameTimings.measuring()
                && !Boolean.getBoolean("stellarascent.hugeSurfaceShaderBindingPrototype")
                && !Boolean.getBoolean("stellarascent.disableFacePairKeys")
                && Minecraft.getInstance().isSameThread()
                && ACTIVE.get() == null,
                "Face-key benchmark requires its sole explicit private original-task fixture");
        // Accounting must already be enabled; the benchmark only reads these counters and never
        // switches them on.
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        check(bean.isCurrentThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled()
                && bean instanceof com.sun.management.ThreadMXBean,
                "Existing per-thread CPU/allocation accounting required");
        com.sun.management.ThreadMXBean allocation = (com.sun.management.ThreadMXBean) bean;
        check(allocation.isThreadAllocatedMemorySupported() && allocation.isThreadAllocatedMemoryEnabled(),
                "Face benchmark never enables global JVM allocation accounting");
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel body = ClientHugeWorld.body();
        check(body != null && body.getRenderData() instanceof VanillaChunkedSubLevelRenderData,
                "Face benchmark needs actual native owner");
        VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData) body.getRenderData();
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        check(box != null, "No native plot bounds");
        // Section coordinate of the plot centre: floorDiv(min + max, 32) is the midpoint divided
        // by 16. With minX 0 and maxX 255 it gives 255 / 32 = 7, covering blocks 112..127, which
        // hold the midpoint 127.5. The long sum cannot overflow.
        int x = (int) Math.floorDiv((long) box.minX() + box.maxX(), 32);
        int z = (int) Math.floorDiv((long) box.minZ() + box.maxZ(), 32);
        // Section y 4 fixes the anchor at blocks 64..79.
        SectionPos at = SectionPos.of(x, 4, z);
        SectionRenderDispatcher.RenderSection witness = data.getRenderSection(at);
        NativeCompileSource.Source live = witness == null ? null
                : NativeCompileSource.current(witness);
        check(live != null && witness.hasAllNeighbors() && outsideLegacySunVolume(at.origin())
                && at.origin().getY() >= mc.level.getMinBuildHeight()
                && at.origin().getY() + 15 < mc.level.getMaxBuildHeight(),
                "Fixed center/nativeY64 benchmark anchor is not received and original-neighbor-ready");
        SectionRenderDispatcher dispatcher = ((NativeHandoffRenderAccess) data).stellarAscent$dispatcher();
        Bindings bindings = new Bindings();
        // deferredCompilerCapture makes compiled() park Results instead of copying them inside the
        // timed call.
        Scope scope = new Scope(data, false, true);
        ACTIVE.set(scope);
        ArrayList<NativeFaceKeyCompilerBenchmark.Sample> samples = new ArrayList<>();
        NativeFaceKeyCompilerBenchmark.Input inputs = null; String output = null;
        int layers = 0; int bytes = 0; Throwable primary = null;
        NativeFacePairKeys.Isolated cacheWitness = null; FaceLru lruWitness = null;
        // Isolated face-pair keys and a private occlusion cache hold caller state for the run.
        // Witness references are kept so restoration can be checked after the try exits.
        try (NativeFacePairKeys.Isolated keys = NativeFacePairKeys.isolate();
             FaceLru lru = new FaceLru()) {
            cacheWitness = keys; lruWitness = lru;
            Scene scene = new Scene(mc.level, at, scope.entities);
            // faceMixture fills the section above the prepare row with blocks whose faces do and
            // do not cull each other.
            scene.prepare(0); scene.faceMixture();
            SectionRenderDispatcher.RenderSection section = privateSection(scope, dispatcher, scene, -12);
            Job expected = null;
            // Twelve iterations, -4 through 7; every one is sampled and checked against the first
            // job's bytes.
            for (int iteration = -4; iteration < 8; iteration++) {
                boolean reference = NativeFaceKeyCompilerBenchmark.originalAt(iteration);
                Job job = create(scope, section, scene.cache(null));
                // Additional renderers would add geometry the fingerprint cannot see, so the list
                // must be empty.
                check(get(job.task, "additionalRenderers") instanceof List<?> renderers
                        && renderers.isEmpty(), "Unknown additional geometry cannot be fingerprinted by this fixture");
                RenderChunkRegion region = (RenderChunkRegion) get(job.task, "region");
                // Fingerprinted before the compile; every job must see the same source and context
                // as the first job.
                NativeFaceKeyCompilerBenchmark.Input before = faceInputs(
                        scene, region, dispatcher, lru.fingerprint());
                if (inputs == null) inputs = before;
                else check(inputs.equals(before),
                        "Face benchmark source/light/sort context changed between actual jobs");
                // Fresh pack per job, registered in scope.packs so cleanup closes it even on
                // failure.
                SectionBufferBuilderPack pack = new SectionBufferBuilderPack();
                scope.packs.add(pack); job.pack = pack;
                // doTask is called directly, not through run(), so only the invoke sits inside the
                // timer.
                Method method = job.task.getClass().getDeclaredMethod("doTask", SectionBufferBuilderPack.class);
                method.setAccessible(true);
                Object[] arguments = { pack }; long thread = Thread.currentThread().threadId();
                // Resets the combined-entry witness and installs a fresh clone of the baseline
                // occlusion cache, so every timed compile starts from identical cache contents.
                keys.resetCombinedEntry(); lru.install(); Object returned; long wall; long cpu;
                long allocated;
                // Only the reflective invoke lies between the start and end readings. The mode
                // scope closes after them, and the cache is restored in the finally even if the
                // compile throws.
                try (NativeFaceKeyCompilerBenchmark.Mode mode = NativeFaceKeyCompilerBenchmark.select(reference)) {
                    long allocationStart = allocation.getThreadAllocatedBytes(thread);
                    long cpuStart = bean.getCurrentThreadCpuTime();
                    long started = System.nanoTime();
                    returned = method.invoke(job.task, arguments);
                    wall = System.nanoTime() - started;
                    cpu = bean.getCurrentThreadCpuTime() - cpuStart;
                    allocated = allocation.getThreadAllocatedBytes(thread) - allocationStart;
                } finally { lru.restore(); }
                // The future stays pending because its uploads went to the redirected queue.
                // usedCombined must be true exactly when combined keys are compiled in and the
                // iteration is not a reference one.
                job.future = (CompletableFuture<?>) returned; boolean usedCombined = keys.combinedEntry();
                check(usedCombined == (NativeFacePairKeys.COMBINED && !reference),
                        "Actual private compiler did not follow its selected current/combined key mode");
                check(wall > 0L && cpu >= 0L && allocated >= 0L && job.future != null
                        && !job.future.isDone() && job.deferred != null && job.layers.isEmpty(),
                        "Actual synchronous benchmark lost its still-open pending original Results");
                // Bytes are copied from the parked Results only now, outside the timer; deferred
                // is cleared even if the capture throws.
                SectionCompiler.Results result = job.deferred;
                try { captureCompilerResult(scope, job, result); } finally { job.deferred = null; }
                drain(scope, job); verifyGpu(section, job); global(scope, section, scene.beacon);
                // Inputs are fingerprinted again after the compile and upload, proving the task
                // changed none of them.
                check(inputs.equals(faceInputs(scene, region, dispatcher, lru.fingerprint())),
                        "Face benchmark frozen source/context changed during original task");
                // The first job is the baseline. Later jobs log byte diagnostics when they differ
                // and then fail, since a timing comparison needs identical output.
                if (expected == null) {
                    expected = job; output = faceOutput(job); layers = job.layers.size();
                    for (Layer layer : job.layers.values()) bytes += layer.vertices.length;
                } else {
                    if (different(expected, job)) compareBiomeBytes("face-baseline/job" + iteration, expected, job);
                    check(!different(expected, job) && output.equals(faceOutput(job)),
                            "Face constructor control changed all-byte original compiler output; no timing conclusion");
                }
                samples.add(new NativeFaceKeyCompilerBenchmark.Sample(iteration, reference, usedCombined,
                        wall, cpu, allocated));
                StellarAscent.LOGGER.info(
                        "NATIVE FACE KEY WHOLE COMPILER SAMPLE: iteration={} mode={} usedCombined={} wallNanos={} threadCpuNanos={} allocatedBytes={}; actual doTask only, source/task/pack/copy/drain/GPU outside timer; first combined-entry boolean witness only, no face count",
                        iteration, NativeFaceKeyCompilerBenchmark.modeName(reference), usedCombined, wall, cpu, allocated);
            }
            // Explicit close and restore checks run here. try-with-resources calls close again
            // afterwards, and FaceLru.close does nothing the second time.
            keys.close(); keys.requireRestored(); lru.close(); lru.requireRestored();
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause(); primary = cause;
            if (cause instanceof RuntimeException r) throw r; if (cause instanceof Error e) throw e;
            throw new IllegalStateException("Original face compiler threw", cause);
        } catch (ReflectiveOperationException failure) {
            primary = failure; throw new IllegalStateException("Cannot invoke actual original face compiler", failure);
        } catch (RuntimeException | Error failure) {
            primary = failure; throw failure;
        } finally {
            // Runs on success and failure alike; primary is null only when the body completed.
            finishFaceBenchmark(scope, bindings, primary);
        }
        // The witnesses prove the resources closed; the caller's face-key state and occlusion
        // cache must be back before reporting.
        check(cacheWitness != null && lruWitness != null, "Face benchmark lost cache ownership witnesses");
        cacheWitness.requireRestored(); lruWitness.requireRestored();
        bindings.requireRestored();
        check(live.equals(NativeCompileSource.current(witness)) && data.getRenderSection(at) == witness,
                "Face benchmark changed a live palette or native slot");
        NativeFaceKeyCompilerBenchmark.report(inputs, output, at.origin().getX(), at.origin().getY(),
                at.origin().getZ(), layers, bytes, samples);
    }

    /**
     * Hashes the captured layers in the fixed chunkBufferLayers order. Each slot adds its position
     * and a presence flag; a present layer then adds its index count, vertex bytes, an
     * index-presence flag and its index bytes. The flags keep an absent layer distinct from an
     * empty one.
     */
    private static String faceOutput(Job job) {
        NativeFaceKeyCompilerBenchmark.Fingerprint hash = new NativeFaceKeyCompilerBenchmark.Fingerprint();
        int count = 0; int present = 0;
        for (RenderType type : RenderType.chunkBufferLayers()) {
            Layer layer = job.layers.get(type);
            hash.integer(count++).integer(layer == null ? 0 : 1);
            if (layer != null) {
                present++;
                hash.integer(layer.indexCount).bytes(layer.vertices)
                        .integer(layer.indices == null ? 0 : 1);
                if (layer.indices != null) hash.bytes(layer.indices);
            }
        }
        // present must equal the captured layer count, so a layer type outside chunkBufferLayers
        // fails.
        check(present == job.layers.size(), "Unknown original chunk layer in face benchmark");
        return hash.finish();
    }

    /**
     * Fingerprints what the compile reads into two hashes. source covers the block states of all
     * nine scene chunks at the section's y, the section biomes, the zoom seed and the surrounding
     * noise biomes. context covers per-block sky and block light, the occlusion cache fingerprint,
     * the camera, the blend radius, the overlapping terrain-lighting snapshot and nearby dynamic
     * lights. The region must use EMPTY model data.
     */
    private static NativeFaceKeyCompilerBenchmark.Input faceInputs(
            Scene scene, RenderChunkRegion region, SectionRenderDispatcher dispatcher, String lru) {
        check(get(region, "modelDataSnapshot") == ModelDataManager.EMPTY_SNAPSHOT,
                "Face benchmark model-data source is no longer the original EMPTY snapshot");
        NativeFaceKeyCompilerBenchmark.Fingerprint source = new NativeFaceKeyCompilerBenchmark.Fingerprint();
        NativeFaceKeyCompilerBenchmark.Fingerprint context = new NativeFaceKeyCompilerBenchmark.Fingerprint();
        BlockPos at = scene.section.origin();
        source.text("private-original3x3/registry-state-properties/EMPTY-modeldata/v1")
                .integer(at.getX()).integer(at.getY()).integer(at.getZ());
        IdentityHashMap<BlockState, byte[]> states = new IdentityHashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (LevelChunk chunk : scene.chunks) {
            LevelChunkSection palette = chunk.getSection(
                    chunk.getSectionIndex(at.getY()));
            source.integer(chunk.getPos().x).integer(chunk.getPos().z);
            // Index i packs x in bits 0-3, z in bits 4-7 and y in bits 8-11. For example, i = 291
            // (0x123) is x 3, z 2, y 1.
            for (int i = 0; i < 4096; i++) {
                BlockState state = palette.getBlockState(i & 15, i >> 8, i >> 4 & 15);
                // State bytes are memoized by identity, so each distinct state is encoded once per
                // call.
                source.bytes(states.computeIfAbsent(state, NativeActualRebuildValidation::faceState));
                cursor.set(chunk.getPos().getMinBlockX() + (i & 15), at.getY() + (i >> 8),
                        chunk.getPos().getMinBlockZ() + (i >> 4 & 15));
                context.integer(region.getLightEngine().getLayerListener(LightLayer.SKY)
                        .getLightValue(cursor)).integer(region.getLightEngine()
                        .getLayerListener(LightLayer.BLOCK).getLightValue(cursor));
            }
            // Section biomes form a 4x4x4 grid: i & 3 is x, i >> 2 & 3 is z and i >> 4 is y.
            for (int i = 0; i < 64; i++)
                source.text(palette.getNoiseBiome(i & 3, i >> 4, i >> 2 & 3).unwrapKey()
                        .orElseThrow().location().toString());
        }
        // Camera position and blend radius are context: they can change output while the blocks
        // stay the same.
        Vec3 camera = dispatcher.getCameraPosition();
        context.text(lru).decimal(camera.x).decimal(camera.y).decimal(camera.z)
                .integer(Minecraft.getInstance().options.biomeBlendRadius().get());
        boolean found = false;
        // Only the first lighting snapshot whose x/z bounds overlap the 16-block section is
        // hashed, and one must exist.
        for (Object snapshot : (List<?>) getStatic(NativeTerrainLighting.class, "snapshots")) {
            int minX = (int) get(snapshot, "minX"); int maxX = (int) get(snapshot, "maxX");
            int minZ = (int) get(snapshot, "minZ"); int maxZ = (int) get(snapshot, "maxZ");
            if (at.getX() + 15 >= minX && at.getX() <= maxX
                    && at.getZ() + 15 >= minZ && at.getZ() <= maxZ) {
                Vec3 sun = (Vec3) get(snapshot, "sun");
                context.integer(minX).integer(maxX).integer(minZ).integer(maxZ)
                        .decimal(sun.x).decimal(sun.y).decimal(sun.z)
                        .text(get(snapshot, "underground").toString())
                        .text(get(snapshot, "end").toString());
                found = true; break;
            }
        }
        check(found, "Face benchmark must exercise actual native-light compilation context");
        // Section centre: atCenterOf adds 0.5, and the extra 7.5 gives origin + 8 on each axis.
        // Lights within 32 blocks (squared distance 1024) are hashed and then counted.
        Vec3 center = Vec3.atCenterOf(at).add(7.5D, 7.5D, 7.5D);
        int lights = 0;
        for (Object light : (List<?>) getStatic(DynamicLights.class, "lights")) {
            Vec3 p = (Vec3) get(light, "position");
            if (p.distanceToSqr(center) < 1024.0D) {
                lights++;
                context.decimal(p.x).decimal(p.y).decimal(p.z)
                        .integer((int) get(light, "level")).decimal((double) get(light, "radius"));
            }
        }
        context.integer(lights);
        BiomeManager manager = scene.level.getBiomeManager();
        // Zoom seed and noise biomes enter the source hash, since biome sampling for tint reads
        // from them.
        source.longValue((long) get(manager, "biomeZoomSeed"));
        BiomeManager.NoiseBiomeSource noise = (BiomeManager.NoiseBiomeSource) get(manager, "noiseBiomeSource");
        // Quart coordinates -2..5 on each axis around the section's own four quarts, 8 x 8 x 8 =
        // 512 lookups, each hashed by registry key.
        for (int y = -2; y < 6; y++) for (int z = -2; z < 6; z++) for (int x = -2; x < 6; x++)
            source.text(noise.getNoiseBiome((scene.section.x() << 2) + x,
                    (scene.section.y() << 2) + y, (scene.section.z() << 2) + z)
                    .unwrapKey().orElseThrow().location().toString());
        return new NativeFaceKeyCompilerBenchmark.Input(source.finish(), context.finish());
    }

    /**
     * Stable text for a block state: the registry id, then properties sorted by name as
     * |name=value, in UTF-8. Equal states therefore hash alike regardless of object identity or
     * property order.
     */
    private static byte[] faceState(BlockState state) {
        StringBuilder value = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        state.getValues().entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getName()))
                .forEach(e -> value.append('|').append(e.getKey().getName()).append('=').append(e.getValue()));
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Gives each compile a private copy of Block's thread-local occlusion cache and checks the caller's copy stays untouched.
    private static final class FaceLru implements AutoCloseable {
        /**
         * Block's thread-local occlusion cache, read through reflection.
         */
        final ThreadLocal<Object2ByteLinkedOpenHashMap<Block.BlockStatePairKey>> local =
                (ThreadLocal<Object2ByteLinkedOpenHashMap<Block.BlockStatePairKey>>) getStatic(Block.class, "OCCLUSION_CACHE");
        /**
         * The caller's map, a baseline clone and the key order are taken at construction, before
         * any compile; requireRestored compares against them.
         */
        final Object2ByteLinkedOpenHashMap<Block.BlockStatePairKey> original = local.get();
        final Object2ByteLinkedOpenHashMap<Block.BlockStatePairKey> baseline = original.clone();
        final ArrayList<Block.BlockStatePairKey> order = new ArrayList<>(original.keySet());
        final String fingerprint; Object2ByteLinkedOpenHashMap<Block.BlockStatePairKey> owned;
        boolean closed;

        FaceLru() {
            // Refuses a caller map above 2048 entries.
            check(original.size() <= 2048, "Original vanilla face LRU exceeded its original bound");
            NativeFaceKeyCompilerBenchmark.Fingerprint hash = new NativeFaceKeyCompilerBenchmark.Fingerprint();
            // Fingerprint of the baseline contents: the default value plus, for each entry, both
            // states, the direction and the cached byte. It becomes part of the benchmark context
            // hash.
            hash.integer(baseline.defaultReturnValue());
            for (Object2ByteMap.Entry<Block.BlockStatePairKey> entry : baseline.object2ByteEntrySet()) {
                Block.BlockStatePairKey key = entry.getKey();
                hash.bytes(faceState((BlockState) get(key, "first")))
                        .bytes(faceState((BlockState) get(key, "second")))
                        .text(get(key, "direction").toString()).integer(entry.getByteValue());
            }
            fingerprint = hash.finish();
        }

        String fingerprint() { return fingerprint; }

        /**
         * Each install first verifies the caller's map is back in place, then gives the thread a
         * new clone, so one compile cannot warm the cache for the next.
         */
        void install() {
            requireRestored(); owned = baseline.clone(); local.set(owned);
        }

        /**
         * Restores the caller's map before any check. Even when the installed map was swapped out,
         * the caller's map is back in place before the exception is thrown.
         */
        void restore() {
            boolean same = owned == null ? local.get() == original : local.get() == owned;
            local.set(original); owned = null; requireRestored();
            check(same, "Private original face LRU ownership changed");
        }

        /**
         * Idempotent: only the first close restores.
         */
        @Override public void close() { if (!closed) { closed = true; restore(); } }

        /**
         * Compares identity, size and default value, then walks the linked entries in order
         * against the recorded key order and baseline bytes. Any reordering from an LRU touch also
         * fails.
         */
        void requireRestored() {
            check(local.get() == original && original.size() == baseline.size()
                    && original.defaultReturnValue() == baseline.defaultReturnValue(),
                    "Caller vanilla face LRU object/settings changed");
            int at = 0;
            for (Object2ByteMap.Entry<Block.BlockStatePairKey> entry : original.object2ByteEntrySet())
                check(order.get(at++) == entry.getKey()
                        && baseline.getByte(entry.getKey()) == entry.getByteValue(),
                        "Caller vanilla face LRU linked order/values changed");
        }
    }

    /**
     * Reads a static field by reflection and wraps any reflective failure with the class and field
     * name.
     */
    private static Object getStatic(Class<?> type, String name) {
        try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(null); }
        catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot certify actual original fixture field "
                    + type.getName() + "." + name, failure);
        }
    }

    /**
     * Always runs cleanup, ACTIVE.remove and the binding restore. A failure there is thrown when
     * the benchmark body succeeded; otherwise it is added as suppressed to the primary failure,
     * which the caller is already propagating.
     */
    private static void finishFaceBenchmark(Scope scope, Bindings bindings, Throwable primary) {
        Throwable closing = null;
        try { cleanup(scope); } catch (RuntimeException | Error failure) { closing = failure; }
        finally {
            ACTIVE.remove();
            try { bindings.close(); } catch (RuntimeException | Error failure) {
                if (closing == null) closing = failure; else closing.addSuppressed(failure);
            }
        }
        if (closing != null) {
            if (primary == null) {
                if (closing instanceof RuntimeException failure) throw failure;
                throw (Error) closing;
            }
            primary.addSuppressed(closing);
        }
    }

    /**
     * Runs the rebuild scheduler itself on a private owner built over the same sub-level: a new
     * dispatcher with a PrivateExecutor and a one-pack pool, plus a new
     * VanillaChunkedSubLevelRenderData whose slots are distinct objects. schedulerABC and
     * schedulerAir drive two of its slots. Teardown then cancels, drains and closes everything in
     * nested finally blocks, so each stage runs even when an earlier one throws. Finally it checks
     * that the live owner, its sources and slots, and the shared pool are unchanged.
     */
    private static void ownedScheduler() {
        Minecraft mc = Minecraft.getInstance();
        ClientSubLevel body = ClientHugeWorld.body();
        check(NativeCompileCoalescing.ENABLED && body != null && ACTIVE.get() == null,
                "Owned scheduler fixture requires explicit coalescing opt-in");
        VanillaChunkedSubLevelRenderData live = (VanillaChunkedSubLevelRenderData) body.getRenderData();
        BoundingBox3ic box = body.getPlot().getBoundingBox();
        check(box != null, "Owned scheduler fixture has no received native bounds");
        // Section span per axis from the block bounds; for example, minX 0 and maxX 255 give 15 -
        // 0 + 1 = 16 sections.
        long sx = (long) (box.maxX() >> 4) - (box.minX() >> 4) + 1L;
        long sy = (long) (box.maxY() >> 4) - (box.minY() >> 4) + 1L;
        long sz = (long) (box.maxZ() >> 4) - (box.minZ() >> 4) + 1L;
        check(sx > 0L && sx <= 128L && sy > 0L && sy <= 512L && sz > 0L && sz <= 128L,
                "Owned scheduler fixture refuses unbounded axis spans");
        long slots = sx * sy * sz;
        // The product is capped at 32768 and must match the live slot count, so the private owner
        // allocates the same number.
        check(slots > 0L && slots <= 32768L && slots == live.allRenderSections().size(),
                "Owned scheduler fixture refuses unbounded/changing native bounds: " + slots);
        SectionRenderDispatcher.RenderSection solidWitness = null;
        SectionRenderDispatcher.RenderSection airWitness = null;
        NativeCompileSource.Source solidSource = null;
        NativeCompileSource.Source airSource = null;
        // Takes the first eligible all-air section and the first eligible non-air section.
        for (SectionRenderDispatcher.RenderSection section : live.allRenderSections()) {
            NativeCompileSource.Source source = NativeCompileSource.current(section);
            BlockPos at = section.getOrigin();
            if (source == null || at.getY() < mc.level.getMinBuildHeight()
                    || at.getY() + 15 >= mc.level.getMaxBuildHeight()
                    || !outsideLegacySunVolume(at) || !section.hasAllNeighbors()) continue;
            if (source.palette().hasOnlyAir()) {
                if (airWitness == null) { airWitness = section; airSource = source; }
            } else if (solidWitness == null) {
                solidWitness = section; solidSource = source;
            }
            if (solidWitness != null && airWitness != null) break;
        }
        check(solidWitness != null && airWitness != null,
                "Owned scheduler needs genuine received nonair and AIR source slots");
        Bindings bindings = new Bindings(); PrivateExecutor executor = new PrivateExecutor();
        SectionRenderDispatcher dispatcher = null; VanillaChunkedSubLevelRenderData owner = null;
        SectionBufferBuilderPack ownedPack = null; Scope scope = null;
        SectionBufferBuilderPool sharedPool = mc.renderBuffers().sectionBufferPool();
        int jobs = 0; int resources = 0; int privateSlots = 0;
        Set<SectionRenderDispatcher.RenderSection> allPrivate =
                Collections.newSetFromMap(new IdentityHashMap<>());
        try {
            dispatcher = new SectionRenderDispatcher(mc.level, mc.levelRenderer, executor,
                    mc.renderBuffers(), mc.getBlockRenderer(), mc.getBlockEntityRenderDispatcher());
            // A one-pack pool: acquiring its pack must leave it empty, proving exactly one pack
            // exists. The pack is returned before the pool replaces the dispatcher's shared pool.
            SectionBufferBuilderPool privatePool = SectionBufferBuilderPool.allocate(1);
            ownedPack = privatePool.acquire();
            check(ownedPack != null && privatePool.isEmpty(),
                    "Private scheduler did not allocate exactly one pack");
            privatePool.release(ownedPack);
            set(dispatcher, "bufferPool", privatePool);
            check(get(dispatcher, "bufferPool") == privatePool && privatePool != sharedPool,
                    "Private scheduler retained shared compiler pool");

            // The private owner wraps the same body with the private dispatcher; body's render
            // data must still be the live one afterwards.
            owner = new VanillaChunkedSubLevelRenderData(body, dispatcher);
            privateSlots = owner.allRenderSections().size();
            allPrivate.addAll(owner.allRenderSections());
            check(privateSlots == slots && body.getRenderData() == live,
                    "Original private owner changed live render data or slot bounds");
            // New slots start quiet, neither listening nor dirty, and the owner's dirty list is
            // emptied, so only the fixture's own marks schedule work.
            for (SectionRenderDispatcher.RenderSection section : owner.allRenderSections()) {
                ((RenderSectionExtension) section).sable$setListening(false); section.setNotDirty();
            }
            ((NativeHandoffRenderAccess) owner).stellarAscent$dirty().clear();

            // ownedScheduler mode makes own() require the owner's real slots and enables
            // originalFuture.
            scope = new Scope(owner, true);
            SectionRenderDispatcher.RenderSection section =
                    owner.getRenderSection(SectionPos.of(solidWitness.getOrigin()));
            SectionRenderDispatcher.RenderSection air =
                    owner.getRenderSection(SectionPos.of(airWitness.getOrigin()));
            // The private slots at the witness positions must be new objects, distinct from the
            // live ones and from each other.
            check(section != null && air != null && section != solidWitness
                    && air != airWitness && section != air,
                    "Original private owner did not allocate distinct actual slots");
            Scene scene = new Scene(mc.level, SectionPos.of(section.getOrigin()), scope.entities);
            Scene empty = new Scene(mc.level, SectionPos.of(air.getOrigin()), scope.entities);
            // Both slots are owned before ACTIVE is set; own() reads no thread-local state.
            scope.own(section, scene); scope.own(air, empty); ACTIVE.set(scope);
            // Runs whatever the dispatcher constructor posted; the pool must still have its single
            // pack free afterwards.
            executor.drain();
            check(dispatcher.isQueueEmpty() && privatePool.getFreeBufferCount() == 1,
                    "Original private constructor mailbox borrowed a compiler pack");

            schedulerABC(scope, section, scene, executor, privatePool);
            schedulerAir(scope, air, empty, executor, privatePool, dispatcher);
            // Four jobs: A, B and C from schedulerABC, plus the AIR seed.
            check(scope.jobs.size() == 4
                    && scope.closes.values().stream().allMatch(n -> n == 1)
                    && privatePool.getFreeBufferCount() == 1,
                    "Owned scheduler original jobs/packs/results did not finish exactly once");
            check(mc.renderBuffers().sectionBufferPool() == sharedPool
                    && get(dispatcher, "bufferPool") == privatePool,
                    "Owned scheduler changed the shared pool reference or lost its private pack owner");
            jobs = scope.jobs.size(); resources = scope.closes.size();
        } catch (Throwable firstFailure) {
            try {
                if (scope != null) {
                    // closing makes originalFuture tolerate tasks that appear while cancelling.
                    scope.closing = true;
                    for (SectionRenderDispatcher.RenderSection section : scope.sections.keySet())
                        ((NativeCompiledPublicationAccess) section).stellarAscent$cancelCompileTasks();
                    executor.drain();
                    // A drain follows each remaining upload, so work the upload enables runs
                    // before the next upload.
                    while (!scope.uploads.isEmpty()) { scope.uploads.removeFirst().runnable.run(); executor.drain(); }
                    executor.drain(); cleanup(scope);
                }
            } catch (Throwable secondFailure) {
                try { if (owner != null) owner.close(); } finally {
                    try {
                        if (dispatcher != null) {
                            // The dispatcher is disposed and its executor drained; the queue must
                            // be empty before the mailbox is closed.
                            dispatcher.dispose(); executor.drain();
                            check(dispatcher.isQueueEmpty(), "Private original scheduler retained queued work on close");
                            ((ProcessorMailbox<?>) get(dispatcher, "mailbox")).close();
                        }
                    } finally {
                        try {
                            if (scope != null) {
                                captureQueues(scope);
                                for (Queue<?> queue : scope.eventQueues) {
                                    // Purges every private slot, not only the two owned ones, from
                                    // the graph's propagation queues.
                                    queue.removeIf(allPrivate::contains);
                                    check(queue.stream().noneMatch(allPrivate::contains),
                                            "Private owner.close leaked a foreign render slot into the live graph");
                                }
                            }
                        } finally {
                            try { if (ownedPack != null) ownedPack.close(); } finally {
                                ACTIVE.remove(); bindings.close();
                            }
                        }
                    }
                }
                throw secondFailure;
            }
            try { if (owner != null) owner.close(); } finally {
                try {
                    if (dispatcher != null) {
                        dispatcher.dispose(); executor.drain();
                        check(dispatcher.isQueueEmpty(), "Private original scheduler retained queued work on close");
                        ((ProcessorMailbox<?>) get(dispatcher, "mailbox")).close();
                    }
                } finally {
                    try {
                        if (scope != null) {
                            captureQueues(scope);
                            for (Queue<?> queue : scope.eventQueues) {
                                queue.removeIf(allPrivate::contains);
                                check(queue.stream().noneMatch(allPrivate::contains),
                                        "Private owner.close leaked a foreign render slot into the live graph");
                            }
                        }
                    } finally {
                        try { if (ownedPack != null) ownedPack.close(); } finally {
                            ACTIVE.remove(); bindings.close();
                        }
                    }
                }
            }
            throw firstFailure;
        }
        try {
            if (scope != null) {
                // Success path: the same cancel, upload and drain sequence, then cleanup; a
                // failure here still runs the closing chain.
                scope.closing = true;
                for (SectionRenderDispatcher.RenderSection section : scope.sections.keySet())
                    ((NativeCompiledPublicationAccess) section).stellarAscent$cancelCompileTasks();
                executor.drain();
                while (!scope.uploads.isEmpty()) { scope.uploads.removeFirst().runnable.run(); executor.drain(); }
                executor.drain(); cleanup(scope);
            }
        } catch (Throwable firstFailure) {
            try { if (owner != null) owner.close(); } finally {
                try {
                    if (dispatcher != null) {
                        dispatcher.dispose(); executor.drain();
                        check(dispatcher.isQueueEmpty(), "Private original scheduler retained queued work on close");
                        ((ProcessorMailbox<?>) get(dispatcher, "mailbox")).close();
                    }
                } finally {
                    try {
                        if (scope != null) {
                            captureQueues(scope);
                            for (Queue<?> queue : scope.eventQueues) {
                                queue.removeIf(allPrivate::contains);
                                check(queue.stream().noneMatch(allPrivate::contains),
                                        "Private owner.close leaked a foreign render slot into the live graph");
                            }
                        }
                    } finally {
                        try { if (ownedPack != null) ownedPack.close(); } finally {
                            ACTIVE.remove(); bindings.close();
                        }
                    }
                }
            }
            throw firstFailure;
        }
        // Closing chain after a successful teardown: owner, dispatcher and mailbox, queue purge,
        // pack, then ACTIVE and bindings.
        try { if (owner != null) owner.close(); } finally {
            try {
                if (dispatcher != null) {
                    dispatcher.dispose(); executor.drain();
                    check(dispatcher.isQueueEmpty(), "Private original scheduler retained queued work on close");
                    ((ProcessorMailbox<?>) get(dispatcher, "mailbox")).close();
                }
            } finally {
                try {
                    if (scope != null) {
                        captureQueues(scope);
                        for (Queue<?> queue : scope.eventQueues) {
                            queue.removeIf(allPrivate::contains);
                            check(queue.stream().noneMatch(allPrivate::contains),
                                    "Private owner.close leaked a foreign render slot into the live graph");
                        }
                    }
                } finally {
                    try { if (ownedPack != null) ownedPack.close(); } finally {
                        ACTIVE.remove(); bindings.close();
                    }
                }
            }
        }
        bindings.requireRestored();
        check(executor.empty() && ACTIVE.get() == null
                && NativeCompileUploadContext.SCOPE.current() == null,
                "Owned scheduler executor/upload/fixture context leaked");
        // The live owner, both witness sources and both live slots must be exactly as they were
        // found.
        check(body.getRenderData() == live && solidSource.equals(NativeCompileSource.current(solidWitness))
                && airSource.equals(NativeCompileSource.current(airWitness))
                && live.getRenderSection(SectionPos.of(solidWitness.getOrigin())) == solidWitness
                && live.getRenderSection(SectionPos.of(airWitness.getOrigin())) == airWitness,
                "Owned scheduler changed a live source or original slot");
        StellarAscent.LOGGER.info(
                "NATIVE OWNED SCHEDULER ABC AIR GPU PARITY PASSED: {} original private owner slots; {} real original jobs, {} original Results closed once; 64 repeated dirty requests retain A, snapshot/list-clear player dirty C survives, quiet original HEAD schedules B with changed neighbor bytes at unchanged center palette, changed center cancels B and schedules fresh C through original single private pack/mailbox; original AIR cancels late task and clears beacon/EMPTY receipt; exact GPU bytes, original futures, live sources/slots/shared pool and GL/context cleanup preserved",
                privateSlots, jobs, resources);
    }

    /**
     * Drives three generations through the private owner's compileSections. A is scheduled and
     * left pending with the pack, then 64 more dirty frames must keep A without a new snapshot. A
     * quiet frame schedules B for a neighbor change with the center unchanged, and a center change
     * schedules C and cancels B. C waits for the single pack until late B drains without
     * publishing, then completes fresh with a ready receipt. After that, no further work may be
     * scheduled.
     */
    private static void schedulerABC(Scope scope, SectionRenderDispatcher.RenderSection section, Scene scene,
                                     PrivateExecutor executor, SectionBufferBuilderPool pool) {
        ObjectList<SectionRenderDispatcher.RenderSection> dirty =
                ((NativeHandoffRenderAccess) scope.owner).stellarAscent$dirty();
        // Stone at the center's x 0 and air at the west chunk's x 15. setDirty(false) marks the
        // section dirty without the player flag.
        scene.prepare(0); scene.edge(false); section.setDirty(false);
        // A player-dirty mark is injected when the scheduler reaches its clear point; the snapshot
        // callback adds a non-player mark during A's snapshot.
        scope.beforeSchedulerClear = () -> section.setDirty(true);
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE,
                scene.cache(() -> section.setDirty(false)), Minecraft.getInstance().gameRenderer.getMainCamera());
        // Scheduling must consume the injected action and leave the dirty list empty.
        Job a = scheduled(scope, section);
        check(scope.jobs.size() == 1 && dirty.isEmpty() && scope.beforeSchedulerClear == null,
                "Original Sable clear/snapshot dirty interleaving was not exercised");
        // The private executor runs A's doTask. Its uploads are queued, so A stays pending and
        // holds the pool's only pack.
        executor.drain(); check(a.future != null && !a.future.isDone() && pool.isEmpty(),
                "Original A did not hold pending real uploads and its single private pack");
        terminal(a, NativeCompileTerminalTask.State.PENDING);

        // Stone on the west chunk's x 15 changes neighbor bytes only; the center palette and its
        // revision stay the same.
        scene.edge(true);
        int sourceRevision = ((SectionPaletteRevision) scene.palette).stellarAscent$paletteRevision();
        // Dirty marks every frame, with the player flag on i = 0, 8, ..., 56 (8 of 64). The cache
        // throws if used, so no frame may snapshot again, and A must stay current and uncancelled
        // with the dirty list empty.
        for (int i = 0; i < 64; i++) {
            section.setDirty(i % 8 == 0);
            scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(() -> {
                throw new IllegalStateException("Live A dirty event created a duplicate original snapshot");
            }), Minecraft.getInstance().gameRenderer.getMainCamera());
            check(scheduled(scope, section) == a && !((CompileTaskCancellation) a.task).stellarAscent$cancelled()
                    && dirty.isEmpty(), "Actual private owner did not retain live A and its deferred dirty ticket");
        }
        // The section's player-dirty epoch must exceed the one captured at A's creation.
        check(((NativeCompileCoalescingSection) section).stellarAscent$playerDirtyEpoch()
                > ((NativeCompileFenceTask) a.task).stellarAscent$creationEpochs().dirty(),
                "Actual player dirty metadata was lost");

        // After A's uploads and an executor drain, the pack is free, but the section is not fresh
        // because dirty marks arrived after A's snapshot.
        drain(scope, a); executor.drain();
        check(done(a) && pool.getFreeBufferCount() == 1 && !NativeCompileFreshness.fresh(section),
                "A's real terminal incorrectly acknowledged later neighbor/player dirtiness");
        verifyGpu(section, a);
        check(dirty.isEmpty(), "A follow-up did not start from the original empty-list quiet frame");

        // A quiet frame with a usable cache must now schedule B at the unchanged center revision.
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(null),
                Minecraft.getInstance().gameRenderer.getMainCamera());
        Job b = scheduled(scope, section);
        check(b != a && scope.jobs.size() == 2 && b.source.revision() == sourceRevision
                && a.source.revision() == sourceRevision,
                "Quiet original HEAD did not schedule B for unchanged-center neighbor changes");
        executor.drain(); check(b.future != null && !b.future.isDone(),
                "Original B did not hold its actual layer uploads");
        // The neighbor change must change the compiled bytes, or later GPU checks could not tell A
        // from B.
        check(different(a, b), "New original neighbor snapshot did not change actual compiled GPU input bytes");

        // prepare(1) moves the blocks one step in x, a center change with a new revision; C must
        // supersede and cancel B.
        scene.prepare(1); scene.edge(true); section.setDirty(true);
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(null),
                Minecraft.getInstance().gameRenderer.getMainCamera());
        Job c = scheduled(scope, section);
        check(c != b && scope.jobs.size() == 3 && c.source.revision() != b.source.revision()
                && ((CompileTaskCancellation) b.task).stellarAscent$cancelled(),
                "New center source failed original B cancellation/C progress");
        // C is queued but cannot start because B still holds the only pack, so C has no future
        // yet.
        executor.drain(); terminal(c, NativeCompileTerminalTask.State.QUEUED);
        check(c.future == null && pool.isEmpty(), "Queued C bypassed original private pack ownership");

        HandoffMeshReceipts<SectionRenderDispatcher.RenderSection, LevelChunkSection> receipts =
                new HandoffMeshReceipts<>();
        // C's receipt opens before B drains, and the nonce is sampled to prove late B publishes
        // nothing.
        receipt(receipts, section, c); long before = nonce(section);
        // Draining cancelled B returns its pack, and the executor drain then starts C. The GPU
        // must still hold A's bytes.
        drain(scope, b); terminal(b, NativeCompileTerminalTask.State.CANCELLED); executor.drain();
        verifyGpu(section, a);
        check(c.future != null && !c.future.isDone() && nonce(section) == before
                && !ready(receipts, section, c),
                "Late B published or original C did not resume after actual pool return");

        // C completes fresh, its receipt becomes ready and the single pack returns to the pool.
        drain(scope, c); executor.drain(); terminal(c, NativeCompileTerminalTask.State.SUCCESSFUL);
        check(pool.getFreeBufferCount() == 1 && NativeCompileFreshness.fresh(section)
                && ready(receipts, section, c), "Actual fresh C failed publication freshness/nonce/receipt or pack return");
        verifyGpu(section, c); global(scope, section, scene.beacon);
        // With C fresh, a further frame must not snapshot, leave a follow-up or add a job.
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(() -> {
            throw new IllegalStateException("Fresh current C scheduled an unnecessary original rebuild");
        }), Minecraft.getInstance().gameRenderer.getMainCamera());
        check(scope.jobs.size() == 3 && dirty.isEmpty() && followups(scope) == 0,
                "Completed original C retained an orphan follow-up or extra scheduled job");
    }

    /**
     * Seeds the all-air slot with a pending rebuild scheduled straight on the dispatcher. The
     * scene is then emptied, and compileSections must publish EMPTY without any rebuild: the nonce
     * rises, the seed is cancelled, and the section is fresh, open and without global block
     * entities. The seed, drained late, must end CANCELLED without changing the compiled state,
     * the nonce or the solid layer's mesh bytes.
     */
    private static void schedulerAir(Scope scope, SectionRenderDispatcher.RenderSection section, Scene scene,
                                     PrivateExecutor executor, SectionBufferBuilderPool pool,
                                     SectionRenderDispatcher dispatcher) {
        scene.prepare(0);
        Job old = create(scope, section, scene.cache(null));
        try {
            // getMethod needs the exact parameter type, which is the task's superclass.
            Method method = SectionRenderDispatcher.class.getMethod("schedule",
                    old.task.getClass().getSuperclass());
            method.invoke(dispatcher, old.task);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot schedule original private AIR seed task", failure);
        }
        executor.drain();
        // The seed's uploads are queued, so it stays pending and holds the only pack.
        check(old.future != null && !old.future.isDone() && pool.isEmpty(),
                "Private AIR seed did not retain original pending work");
        global(scope, section, scene.beacon); scene.air(); section.setDirty(true);
        long before = nonce(section);
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(() -> {
            throw new IllegalStateException("Original proven AIR shortcut scheduled a rebuild");
        }), Minecraft.getInstance().gameRenderer.getMainCamera());
        long empty = nonce(section);
        // The AIR shortcut must publish EMPTY, raise the nonce, leave no current task, and report
        // the section fresh with open connectivity.
        check(empty > before && section.getCompiled() == SectionRenderDispatcher.CompiledSection.EMPTY
                && NativeCompileFreshness.fresh(section)
                && ((NativeCompileOwnership) section).stellarAscent$currentCompileTask() == null
                && CompiledSectionConnectivity.open(section.getCompiled()),
                "Real owned AIR missed original cancellation/EMPTY/freshness/nonce lifecycle");
        global(scope, section, null); drain(scope, old); executor.drain();
        terminal(old, NativeCompileTerminalTask.State.CANCELLED);
        // Late draining of the seed must leave EMPTY, the nonce and the solid buffer's recorded
        // mesh bytes untouched.
        check(nonce(section) == empty && section.getCompiled() == SectionRenderDispatcher.CompiledSection.EMPTY
                && ((NativeMeshBytes) section.getBuffer(RenderType.solid())).stellarAscent$meshBytes() == null,
                "Late original task overwrote authoritative AIR/GPU");
        global(scope, section, null);
        scope.owner.compileSections(PrioritizeChunkUpdates.NONE, scene.cache(() -> {
            throw new IllegalStateException("Authoritative AIR scheduled an unnecessary original task");
        }), Minecraft.getInstance().gameRenderer.getMainCamera());
        check(pool.getFreeBufferCount() == 1 && followups(scope) == 0,
                "Actual AIR publication retained a pack or deferred identity");
    }

    /**
     * Returns the job for the section's current compile task and registers it on first sight. A
     * new task must carry a native fence and a compile source, the section must be the owner's
     * slot, and fewer than four jobs may exist. A new job starts QUEUED.
     */
    private static Job scheduled(Scope scope, SectionRenderDispatcher.RenderSection section) {
        Object task = ((NativeCompileOwnership) section).stellarAscent$currentCompileTask();
        Job known = scope.jobs.get(task);
        if (known != null) return known;
        check(scope.jobs.size() < 4 && task instanceof NativeCompileFenceTask fence
                        && (fence.stellarAscent$nativeFence()
                        && fence.stellarAscent$compileSource() != null
                        && scope.owner.getRenderSection(
                        SectionPos.of(section.getOrigin())) == section),
                "Original Sable scheduler did not create a certified actual-owned task");
        Job job = new Job(task, ((NativeCompileFenceTask) task).stellarAscent$compileSource());
        scope.jobs.put(task, job);
        terminal(job, NativeCompileTerminalTask.State.QUEUED);
        return job;
    }

    /**
     * Pending count of the owner's follow-up queue, read through a private field.
     */
    private static int followups(Scope scope) {
        return ((CompileFollowupQueue) get(((NativeCompileCoalescingAccess)
                scope.owner).stellarAscent$compileFollowups(), "queue")).pending();
    }

    /**
     * True when the layer sets differ, or when any shared layer differs in index count, vertex
     * bytes or index bytes. Arrays.equals treats two null index arrays as equal.
     */
    private static boolean different(Job a, Job b) {
        if (!a.layers.keySet().equals(b.layers.keySet())) return true;
        for (RenderType type : a.layers.keySet()) {
            Layer first = a.layers.get(type); Layer second = b.layers.get(type);
            if (first.indexCount != second.indexCount || !Arrays.equals(first.vertices, second.vertices)
                    || !Arrays.equals(first.indices, second.indices)) return true;
        }
        return false;
    }

    /**
     * Executor that only queues, so the fixture decides when scheduler and mailbox work runs. Up
     * to 64 items may wait. drain runs them in FIFO order, including work added while draining,
     * and fails after 256 runs so a task that keeps re-queueing cannot loop forever.
     */
    private static final class PrivateExecutor implements Executor {
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        @Override public void execute(Runnable work) {
            check(queue.size() < 64, "Unbounded original private scheduler executor");
            queue.add(work);
        }
        void drain() {
            int runs = 0;
            while (!queue.isEmpty()) {
                check(++runs <= 256, "Original private scheduler mailbox failed bounded progress");
                queue.removeFirst().run();
            }
        }
        boolean empty() { return queue.isEmpty(); }
    }

    /**
     * Runs a fixed sequence of rebuild jobs on one private section. Each phase sets up a race
     * between an older and a newer job, then checks publication, freshness, receipts, GPU bytes
     * and global block entities.
     */
    private static void exercise(Scope scope, SectionRenderDispatcher.RenderSection section,
                                 Scene scene) {
        HandoffMeshReceipts<SectionRenderDispatcher.RenderSection, LevelChunkSection> receipts = new HandoffMeshReceipts<>();
        // A compiles, but its uploads stay queued, so it is left pending.
        scene.prepare(0); Job a = create(scope, section, scene.cache(null)); run(scope, a);
        check(!a.future.isDone(), "A did not hold original pending layer uploads");
        // prepare(1) shifts every block one step in x, keeping block counts and layers but
        // changing vertex bytes. B's receipt opens first, and setDirty(false) after creation adds
        // a post-snapshot dirty mark.
        scene.prepare(1); Job b = create(scope, section, scene.cache(null));
        receipt(receipts, section, b); section.setDirty(false); run(scope, b); drain(scope, b);
        boolean different = false;
        check(a.layers.keySet().equals(b.layers.keySet()),
                "A/B must exercise equal original layer memberships");
        for (RenderType type : a.layers.keySet()) {
            Layer first = a.layers.get(type); Layer second = b.layers.get(type);
            check(first.vertices.length == second.vertices.length
                            && first.indexCount == second.indexCount,
                    "A/B must exercise equal logical geometry counts");
            different |= !Arrays.equals(first.vertices, second.vertices);
        }
        // At least one layer's bytes must differ, so a stale upload from A would be visible.
        check(different, "A/B compiler vertices must differ so a stale write cannot hide behind equality");
        // B completes with a ready receipt, yet the section is not fresh because of the later
        // dirty mark, and no retry-suppression lease remains.
        check(done(b) && ready(receipts, section, b) && !NativeCompileFreshness.fresh(section),
                "Post-snapshot dirty event did not block actual B readiness");
        check(!NativeCompileFreshness.sameDirty((CompileTaskCancellation) b.task, section),
                "Dirty B incorrectly retained a retry-suppression lease");
        verifyGpu(section, b); global(scope, section, scene.beacon);
        long afterB = nonce(section); SectionRenderDispatcher.CompiledSection compiledB = section.getCompiled();
        // A's queued uploads run only now, after B; the compiled state and nonce must be unchanged
        // and the GPU must still hold B.
        drain(scope, a);
        check(done(a) && section.getCompiled() == compiledB && nonce(section) == afterB,
                "Cancelled A published after B"); verifyGpu(section, b);
        global(scope, section, scene.beacon);
        terminal(a, NativeCompileTerminalTask.State.CANCELLED);
        terminal(b, NativeCompileTerminalTask.State.SUCCESSFUL);

        // C's snapshot callback marks the section dirty mid-snapshot, which must also leave it not
        // fresh.
        Job c = create(scope, section, scene.cache(() -> section.setDirty(false)));
        run(scope, c); drain(scope, c);
        check(done(c) && !NativeCompileFreshness.fresh(section),
                "During-snapshot dirty event was blessed by RETURN registration");

        // Clean D makes the section fresh, and B's receipt, opened under the same palette
        // revision, becomes ready.
        Job d = create(scope, section, scene.cache(null)); run(scope, d); drain(scope, d);
        check(done(d) && NativeCompileFreshness.fresh(section) && ready(receipts, section, b),
                "Current ordinary D did not release B's unchanged-palette receipt");
        verifyGpu(section, d); global(scope, section, scene.beacon);
        // Changing the palette back invalidates B's receipt.
        scene.prepare(0); check(!ready(receipts, section, b),
                "Real private palette mutation retained B's old receipt");

        // The nonce is sampled after doTask and again after drain, and completion must raise it. A
        // job created afterwards must have a floor at least that high, so its receipt is ready
        // only once it completes itself.
        Job completedBeforeCreate = create(scope, section, scene.cache(null));
        run(scope, completedBeforeCreate); long earlyCallerSample = nonce(section);
        drain(scope, completedBeforeCreate); long completed = nonce(section);
        check(completed > earlyCallerSample, "Original A never completed between early caller sample and B creation");
        Job afterCompletion = create(scope, section, scene.cache(null));
        receipt(receipts, section, afterCompletion);
        check(afterCompletion.floor >= completed
                && !ready(receipts, section, afterCompletion),
                "Actual B creation accepted the caller's earlier A completion");
        run(scope, afterCompletion); drain(scope, afterCompletion);
        check(ready(receipts, section, afterCompletion) && NativeCompileFreshness.fresh(section),
                "Actual creation nonce prevented fresh B from completing");

        // beforeCompiled fires when lateFinal reaches its compiled-publication step. The injected
        // action publishes a newer job first and records its compiled section and nonce, and
        // lateFinal must not overwrite them, although its future still reports SUCCESSFUL.
        scene.prepare(0); Job lateFinal = create(scope, section, scene.cache(null));
        // Single-element arrays let the lambdas hand back the newer job and the state it
        // published.
        Job[] accepted = new Job[1]; Object[] stable = new Object[2];
        scope.beforeCompiledTask = lateFinal.task;
        scope.beforeCompiled = () -> {
            scene.prepare(1); Job next = create(scope, section, scene.cache(null));
            run(scope, next); drain(scope, next); accepted[0] = next;
            stable[0] = section.getCompiled(); stable[1] = nonce(section);
        };
        run(scope, lateFinal); drain(scope, lateFinal);
        check(done(lateFinal) && accepted[0] != null && section.getCompiled() == stable[0]
                && nonce(section) == (long) stable[1],
                "Late original final publication overwrote newer B");
        verifyGpu(section, accepted[0]); global(scope, section, scene.beacon);
        terminal(lateFinal, NativeCompileTerminalTask.State.SUCCESSFUL);

        // Same race at the global block-entity step. lateEntity completes inside run without a
        // drain and ends CANCELLED.
        scene.prepare(0); Job lateEntity = create(scope, section, scene.cache(null));
        scope.beforeEntitiesTask = lateEntity.task;
        scope.beforeEntities = () -> {
            scene.prepare(1); Job next = create(scope, section, scene.cache(null));
            run(scope, next); drain(scope, next); accepted[0] = next;
            stable[0] = section.getCompiled(); stable[1] = nonce(section);
        };
        run(scope, lateEntity);
        check(done(lateEntity) && section.getCompiled() == stable[0]
                && nonce(section) == (long) stable[1], "Late original global-BE branch changed compiled ownership");
        global(scope, section, scene.beacon); verifyGpu(section, accepted[0]);
        terminal(lateEntity, NativeCompileTerminalTask.State.CANCELLED);

        // An all-air scene makes the cache return no region for lateEmpty, and the job injected at
        // its block-entity step must keep its geometry.
        scene.air(); Job lateEmpty = create(scope, section, scene.cache(null));
        scope.beforeEntitiesTask = lateEmpty.task;
        scope.beforeEntities = () -> {
            scene.prepare(1); Job next = create(scope, section, scene.cache(null));
            run(scope, next); drain(scope, next); accepted[0] = next;
            stable[0] = section.getCompiled(); stable[1] = nonce(section);
        };
        run(scope, lateEmpty);
        check(done(lateEmpty) && section.getCompiled() == stable[0]
                && nonce(section) == (long) stable[1], "Late original EMPTY branch overwrote newer native geometry");
        verifyGpu(section, accepted[0]); global(scope, section, scene.beacon);
        terminal(lateEmpty, NativeCompileTerminalTask.State.SUCCESSFUL);

        // A current all-air job publishes EMPTY inside run, with open connectivity and no global
        // block entities.
        scene.air(); Job empty = create(scope, section, scene.cache(null));
        receipt(receipts, section, empty); run(scope, empty);
        check(done(empty) && section.getCompiled() == SectionRenderDispatcher.CompiledSection.EMPTY
                && NativeCompileFreshness.fresh(section) && ready(receipts, section, empty)
                && CompiledSectionConnectivity.open(section.getCompiled()),
                "Current original EMPTY failed lifecycle/receipt/open connectivity");
        global(scope, section, null);

        // reset is left pending, then the section origin moves 16 blocks in x before its uploads
        // run. The section must end UNCOMPILED and not fresh, with the EMPTY receipt invalid and
        // the GPU still holding the last injected job's bytes.
        scene.prepare(0); Job reset = create(scope, section, scene.cache(null));
        run(scope, reset); check(!reset.future.isDone(), "Reset witness never queued");
        Job prior = accepted[0];
        section.setOrigin(section.getOrigin().getX() + 16, section.getOrigin().getY(),
                section.getOrigin().getZ());
        drain(scope, reset);
        check(done(reset) && section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED
                && !NativeCompileFreshness.fresh(section) && !ready(receipts, section, empty),
                "Reset/recycle retained a stale completion witness");
        verifyGpu(section, prior); global(scope, section, scene.beacon);
        terminal(reset, NativeCompileTerminalTask.State.CANCELLED);
    }

    /**
     * Checks a compile on a disposed dispatcher. A seeded job on a private dispatcher with a
     * direct executor is uploaded and verified. After dispose, a new job with shifted blocks must
     * complete inside run, capture its layers and queue no upload, while the GPU keeps the seeded
     * bytes.
     */
    private static void closedLayers(Scope scope, BlockPos at) {
        Minecraft mc = Minecraft.getInstance();
        SectionRenderDispatcher dispatcher = new SectionRenderDispatcher(mc.level, mc.levelRenderer,
                Runnable::run, mc.renderBuffers(), mc.getBlockRenderer(), mc.getBlockEntityRenderDispatcher());
        // Registered so cleanup disposes it again and checks its queue.
        scope.privateDispatchers.add(dispatcher);
        check(dispatcher.isQueueEmpty(), "Private dispatcher constructor scheduled unexpected work");
        Scene scene = new Scene(mc.level, SectionPos.of(at), scope.entities);
        SectionRenderDispatcher.RenderSection section = privateSection(scope, dispatcher, scene, -2);
        scene.prepare(0); Job seeded = create(scope, section, scene.cache(null));
        run(scope, seeded); drain(scope, seeded); verifyGpu(section, seeded);
        global(scope, section, scene.beacon);
        dispatcher.dispose();
        check(dispatcher.isQueueEmpty() && (boolean) get(dispatcher, "closed"),
                "Original private dispose did not close only its empty queues");
        scene.prepare(1); Job closed = create(scope, section, scene.cache(null));
        // The upload count before the run shows that the closed dispatcher queued nothing.
        int pending = scope.uploads.size(); run(scope, closed);
        check(done(closed) && scope.uploads.size() == pending && !closed.layers.isEmpty(),
                "Closed original dispatcher queued uploads or left its original future pending");
        check(seeded.layers.keySet().equals(closed.layers.keySet()),
                "Closed fixture changed its original layer memberships");
        boolean different = false;
        for (RenderType type : seeded.layers.keySet())
            different |= !Arrays.equals(seeded.layers.get(type).vertices, closed.layers.get(type).vertices);
        // Shifted blocks must change the bytes, otherwise the unchanged GPU readback would prove
        // nothing.
        check(different, "Closed layer payload must differ from seeded GPU storage");
        verifyGpu(section, seeded); global(scope, section, scene.beacon);
    }

    /**
     * Creates a detached RenderSection at the scene position on the given dispatcher and registers
     * it. If registration fails, the section's new buffers are released before the exception
     * propagates.
     */
    private static SectionRenderDispatcher.RenderSection privateSection(Scope scope,
            SectionRenderDispatcher dispatcher, Scene scene, int index) {
        BlockPos at = scene.section.origin();
        SectionRenderDispatcher.RenderSection section = new SectionRenderDispatcher.RenderSection(
                Objects.requireNonNull(dispatcher), index, at.getX(), at.getY(), at.getZ());
        try {
            scope.own(section, scene);
        } catch (RuntimeException | Error failure) {
            section.releaseBuffers(); throw failure;
        }
        return section;
    }

    /**
     * Creates a task through the section's own createCompileTask, using the scene's single-use
     * cache. The task must be a RebuildTask with a native fence and observed creation epochs, and
     * the section must report a certified source. The count check runs first, so a scope holds at
     * most 16 jobs; each starts QUEUED.
     */
    private static Job create(Scope scope, SectionRenderDispatcher.RenderSection section,
                              RenderRegionCache cache) {
        check(scope.jobs.size() < 16, "Unbounded private original rebuild jobs");
        Object task = section.createCompileTask(cache);
        check(task.getClass().getName().endsWith("$RebuildTask")
                        && task instanceof NativeCompileFenceTask fence
                        && (fence.stellarAscent$nativeFence()
                        && fence.stellarAscent$creationEpochs() != null
                        && fence.stellarAscent$creationEpochs().observed()),
                "Actual rebuild creation did not capture native/snapshot provenance");
        Job job = new Job(task, NativeCompileSource.current(section));
        check(job.source != null, "Actual isolated source was not certified");
        terminal(job, NativeCompileTerminalTask.State.QUEUED);
        scope.jobs.put(task, job);
        return job;
    }

    /**
     * Invokes the task's doTask with a new pack on the calling thread. A future that is already
     * done, as on the EMPTY and closed-dispatcher paths, gets its terminal checked and its pack
     * released at once; otherwise the job is PENDING until drain. Reflection wrappers are
     * unwrapped so the compiler's own exception propagates.
     */
    private static void run(Scope scope, Job job) {
        SectionBufferBuilderPack pack = new SectionBufferBuilderPack();
        scope.packs.add(pack); job.pack = pack;
        try {
            Method method = job.task.getClass().getDeclaredMethod("doTask", SectionBufferBuilderPack.class);
            method.setAccessible(true);
            job.future = (CompletableFuture<?>) method.invoke(job.task, pack);
            if (done(job)) {
                terminalDone(job);
                releasePack(scope, job);
            }
            else terminal(job, NativeCompileTerminalTask.State.PENDING);
        } catch (InvocationTargetException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error e) throw e;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot execute actual original rebuild", failure);
        }
    }

    /**
     * Runs only this job's queued uploads, oldest first, and leaves other jobs' uploads in place;
     * the index advances only when nothing was removed. The future must then be complete, its
     * terminal checked and its pack released.
     */
    private static void drain(Scope scope, Job job) {
        for (int i = 0; i < scope.uploads.size(); ) {
            Upload upload = scope.uploads.get(i);
            if (upload.task == job.task) {
                scope.uploads.remove(i); upload.runnable.run();
            } else i++;
        }
        check(done(job), "Original rebuild future did not complete after its actual AsyncRuns");
        terminalDone(job);
        releasePack(scope, job);
    }

    /**
     * Terminal metadata exists only with coalescing enabled, so without it the check is skipped.
     */
    private static void terminal(Job job, NativeCompileTerminalTask.State expected) {
        if (NativeCompileCoalescing.ENABLED) check(((NativeCompileTerminalTask) job.task)
                        .stellarAscent$terminal() == expected,
                "Original real task terminal metadata differs from its exercised lifecycle: expected " + expected);
    }

    /**
     * Maps the future's SectionTaskResult constant to the expected terminal state; only SUCCESSFUL
     * and CANCELLED are accepted.
     */
    private static void terminalDone(Job job) {
        if (!NativeCompileCoalescing.ENABLED) return;
        Object value = job.future.getNow(null);
        check(value instanceof Enum<?> result && result.getDeclaringClass().getName()
                        .endsWith("SectionRenderDispatcher$SectionTaskResult"),
                "Original task future no longer returns its real result enum");
        String name = ((Enum<?>) value).name();
        check(name.equals("SUCCESSFUL") || name.equals("CANCELLED"),
                "Unexpected original task future status");
        terminal(job, name.equals("SUCCESSFUL") ? NativeCompileTerminalTask.State.SUCCESSFUL
                : NativeCompileTerminalTask.State.CANCELLED);
    }

    /**
     * No-op once released. The pack may close only after every Result of the job has closed
     * exactly once, proving the compiler freed its payload before the future completed.
     */
    private static void releasePack(Scope scope, Job job) {
        if (job.pack == null) return;
        check(job.resources.stream().allMatch(result -> scope.closes.get(result) == 1),
                "Original future completed before releasing its compiler payload");
        job.pack.close(); scope.packs.remove(job.pack); job.pack = null;
    }

    /**
     * Done means completed normally; an exceptional completion counts as not done.
     */
    private static boolean done(Job job) {
        return job.future != null && job.future.isDone() && !job.future.isCompletedExceptionally();
    }

    /**
     * The section's mesh completion count, used as a publication nonce: it rises on each accepted
     * publication.
     */
    private static long nonce(SectionRenderDispatcher.RenderSection section) {
        return ((NativeSectionReadiness) section).stellarAscent$meshCompletions();
    }

    private static void receipt(HandoffMeshReceipts<SectionRenderDispatcher.RenderSection, LevelChunkSection> receipts,
                                SectionRenderDispatcher.RenderSection section, Job job) {
        // Opens a receipt with the source and floor the job had at creation.
        receipts.begin(section, job.source.palette(), job.source.revision(),
                job.source.address(), job.floor);
    }

    private static boolean ready(HandoffMeshReceipts<SectionRenderDispatcher.RenderSection, LevelChunkSection> receipts,
                                 SectionRenderDispatcher.RenderSection section, Job job) {
        // Ready is judged against the section's current source and nonce; a section with no source
        // is never ready.
        NativeCompileSource.Source current = NativeCompileSource.current(section);
        return current != null && receipts.ready(section, current.palette(), current.revision(),
                current.address(), nonce(section));
    }

    /**
     * Reads back each captured layer's buffers and compares them with the copied compiler bytes:
     * the vertex buffer, the index buffer when present, and the buffer's logical index count.
     */
    private static void verifyGpu(SectionRenderDispatcher.RenderSection section, Job job) {
        check(!job.layers.isEmpty(), "No original compiler bytes to compare");
        for (Map.Entry<RenderType, Layer> entry : job.layers.entrySet()) {
            VertexBuffer gpu = section.getBuffer(entry.getKey());
            NativeMeshBytes ids = (NativeMeshBytes) gpu;
            Layer expected = entry.getValue();
            // bind() comes first because the element buffer binding is part of the bound vertex
            // array; the array buffer is then bound explicitly to the vertex buffer id.
            gpu.bind(); GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, ids.stellarAscent$vertexBufferId());
            check(Arrays.equals(expected.vertices, read(GL15.GL_ARRAY_BUFFER, expected.vertices.length)),
                    "Original compiler vertex GPU bytes changed");
            if (expected.indices != null) {
                GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER,
                        ids.stellarAscent$indexBufferId());
                check(Arrays.equals(expected.indices, read(GL15.GL_ELEMENT_ARRAY_BUFFER, expected.indices.length)),
                        "Original compiler water GPU topology changed");
            }
            check(((Number) get(gpu, "indexCount")).intValue() == expected.indexCount,
                    "Original compiler logical index count changed");
        }
    }

    /**
     * The section's own global block entities must be exactly {expected}, or empty for null. For
     * each scene-created entity, membership in the renderer's global set must equal membership in
     * the union of the private sections' sets.
     */
    private static void global(Scope scope, SectionRenderDispatcher.RenderSection section,
                               BlockEntity expected) {
        Set<BlockEntity> own = ((NativeCompiledPublicationAccess) section).stellarAscent$globalBlockEntities();
        check(expected == null ? own.isEmpty() : own.size() == 1 && own.contains(expected),
                "Actual original section global-BE membership changed");
        Set<BlockEntity> expectedAll = Collections.newSetFromMap(new IdentityHashMap<>());
        for (SectionRenderDispatcher.RenderSection other : scope.sections.keySet()) {
            Set<BlockEntity> entries = ((NativeCompiledPublicationAccess) other).stellarAscent$globalBlockEntities();
            // Each set is locked while copied, and the renderer's set while read.
            synchronized (entries) { expectedAll.addAll(entries); }
        }
        Set<BlockEntity> all = (Set<BlockEntity>) get(scope.renderer, "globalBlockEntities");
        synchronized (all) {
            for (BlockEntity entity : scope.entities)
                check(all.contains(entity) == expectedAll.contains(entity),
                        "Original renderer's private BE membership differs from original section sets");
        }
    }

    /**
     * Teardown in nested finally stages, so each stage runs even if an earlier one throws. It
     * cancels tasks and runs remaining uploads, then requires every job done and every Result
     * closed exactly once. It clears section global block entities, purges private sections from
     * graph queues and removes scene entities from the renderer. Finally it disposes private
     * dispatchers, closes packs, and releases section buffers, requiring them invalid.
     */
    private static void cleanup(Scope scope) {
        try {
            for (SectionRenderDispatcher.RenderSection section : scope.sections.keySet())
                ((NativeCompiledPublicationAccess) section).stellarAscent$cancelCompileTasks();
            while (!scope.uploads.isEmpty()) scope.uploads.removeFirst().runnable.run();
            for (Job job : scope.jobs.values())
                check(done(job), "Private original rebuild future leaked");
            // An empty map also fails, so each run must have captured at least one Result.
            check(!scope.closes.isEmpty() && scope.closes.values().stream()
                    .allMatch(n -> n == 1), "Original compiler Results did not close exactly once: "
                    + scope.closes.values());
        } finally {
            try {
                for (SectionRenderDispatcher.RenderSection section : scope.sections.keySet())
                    ((NativeCompiledPublicationAccess) section).stellarAscent$clearGlobalBlockEntities(Set.of());
            } finally {
                try {
                    captureQueues(scope);
                    for (Queue<?> queue : scope.eventQueues)
                        queue.removeIf(scope.sections::containsKey);
                    for (Queue<?> queue : scope.eventQueues)
                        check(queue.stream().noneMatch(scope.sections::containsKey),
                                "Private section escaped renderer graph cleanup");
                    Set<BlockEntity> all = (Set<BlockEntity>) get(scope.renderer, "globalBlockEntities");
                    synchronized (all) { all.removeIf(scope.entities::contains); }
                } finally {
                    try {
                        for (SectionRenderDispatcher dispatcher : scope.privateDispatchers) {
                            dispatcher.dispose();
                            check(dispatcher.isQueueEmpty(),
                                    "Private closed dispatcher retained its own queued work");
                        }
                    } finally {
                        try {
                            for (SectionBufferBuilderPack pack : scope.packs) pack.close();
                        } finally {
                            for (SectionRenderDispatcher.RenderSection section : scope.sections.keySet()) {
                                // Buffers are released last, after every step that could still
                                // upload into them.
                                section.releaseBuffers();
                                for (RenderType type : RenderType.chunkBufferLayers())
                                    check(section.getBuffer(type).isInvalid(),
                                            "Private rebuild VBO was not released");
                            }
                        }
                    }
                }
            }
        }
    }

    // Records the occlusion graph's propagation queues so private sections can be purged from them later.
    private static void captureQueues(Scope scope) {
        // The current graph is read before and after nextGraphEvents, so a graph swapped in
        // between is also recorded; the set ignores repeats.
        Object graph = get(scope.renderer, "sectionOcclusionGraph");
        AtomicReference<?> current = (AtomicReference<?>) get(graph, "currentGraph");
        AtomicReference<?> next = (AtomicReference<?>) get(graph, "nextGraphEvents");
        captureEvents(scope, current.get(), true);
        captureEvents(scope, next.get(), false);
        captureEvents(scope, current.get(), true);
    }

    /**
     * A graph state holds its events in a field, while the pending next-events value is the events
     * object itself.
     */
    private static void captureEvents(Scope scope, Object value, boolean state) {
        if (value == null) return;
        Object events = state ? get(value, "events") : value;
        scope.eventQueues.add((Queue<?>) get(events, "sectionsToPropagateFrom"));
    }

    /**
     * A private 3x3 column of new LevelChunks around the section, plus the center section palette
     * that the fixture edits. Block entities it creates are added to the scope's owned set.
     */
    private static final class Scene {
        final ClientLevel level; final SectionPos section; final LevelChunk[] chunks = new LevelChunk[9];
        final LevelChunk center; final LevelChunkSection palette; final Set<BlockEntity> owned;
        BeaconBlockEntity beacon;

        Scene(ClientLevel level, SectionPos section, Set<BlockEntity> owned) {
            this.level = level; this.section = section; this.owned = owned;
            // Chunks are stored at RenderChunkRegion.index relative to the (x - 1, z - 1) corner,
            // the layout region() passes to the region constructor; the center lands at index 4.
            for (int z = -1; z <= 1; z++) for (int x = -1; x <= 1; x++)
                chunks[RenderChunkRegion.index(section.x() - 1, section.z() - 1,
                        section.x() + x, section.z() + z)] = new LevelChunk(level,
                        new ChunkPos(section.x() + x, section.z() + z));
            center = chunks[4]; palette = center.getSection(center.getSectionIndex(section.origin().getY()));
        }

        /**
         * Fills all 4096 cells with air and drops the center's block entities; with no beacon
         * left, region() skips its beacon check.
         */
        void air() {
            for (int i = 0; i < 4096; i++)
                palette.setBlockState(i & 15, i >> 8, i >> 4 & 15, Blocks.AIR.defaultBlockState());
            center.getBlockEntities().clear(); beacon = null;
        }

        /**
         * Empties the section, then places stone, water and a beacon in row y 3, z 3 at x 3, 6 and
         * 9 plus shift. Shift 0 or 1 keeps counts equal but moves every block. The beacon entity
         * is attached to the center chunk and recorded for cleanup.
         */
        void prepare(int shift) {
            air(); palette.setBlockState(3 + shift, 3, 3, Blocks.STONE.defaultBlockState());
            palette.setBlockState(6 + shift, 3, 3, Blocks.WATER.defaultBlockState());
            BlockState beaconState = Blocks.BEACON.defaultBlockState();
            palette.setBlockState(9 + shift, 3, 3, beaconState);
            BlockPos at = section.origin().offset(9 + shift, 3, 3);
            beacon = new BeaconBlockEntity(at, beaconState); beacon.setLevel(level);
            center.getBlockEntities().put(at, beacon); owned.add(beacon);
        }

        /**
         * Grass over x 2..13, z 6..13 at y 3 (96 blocks) and leaves at y 5 on the 48 cells with
         * even x + z. Starting at z 6 leaves the prepare row at z 3 untouched.
         */
        void tint() {
            for (int z = 6; z < 14; z++) for (int x = 2; x < 14; x++) {
                palette.setBlockState(x, 3, z, Blocks.GRASS_BLOCK.defaultBlockState());
                if (((x + z) & 1) == 0)
                    palette.setBlockState(x, 5, z, Blocks.OAK_LEAVES.defaultBlockState());
            }
        }

        void faceMixture() {
            // A registry lookup by id supplies the last of 13 states, falling back to andesite
            // when the block is absent.
            Block casing = BuiltInRegistries.BLOCK.getOptional(
                    ResourceLocation.fromNamespaceAndPath("create", "andesite_casing"))
                    .orElse(Blocks.ANDESITE);
            BlockState[] states = new BlockState[]{
                    Blocks.STONE.defaultBlockState(),
                    Blocks.DEEPSLATE.defaultBlockState(),
                    Blocks.DIRT.defaultBlockState(),
                    Blocks.GLASS.defaultBlockState(),
                    Blocks.OAK_SLAB.defaultBlockState(),
                    Blocks.OAK_SLAB.defaultBlockState().setValue(
                            BlockStateProperties.SLAB_TYPE, SlabType.TOP),
                    Blocks.OAK_STAIRS.defaultBlockState(),
                    Blocks.OAK_STAIRS.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                            .setValue(BlockStateProperties.HALF, Half.TOP),
                    Blocks.OAK_FENCE.defaultBlockState()
                            .setValue(BlockStateProperties.NORTH, true)
                            .setValue(BlockStateProperties.EAST, true),
                    Blocks.IRON_BARS.defaultBlockState()
                            .setValue(BlockStateProperties.NORTH, true)
                            .setValue(BlockStateProperties.SOUTH, true),
                    Blocks.GRASS_BLOCK.defaultBlockState(),
                    Blocks.OAK_LEAVES.defaultBlockState().setValue(
                            BlockStateProperties.PERSISTENT, true),
                    casing.defaultBlockState()};
            // Within x and z 1..14 and y 5..13, a cell is filled when (13x + 7y + 11z) mod 7 < 3;
            // 7y drops out, so only x and z matter. The state index is (17x + 23y + 31z) mod 13.
            // For x 1, y 5, z 2: 70 mod 7 = 0, so the cell is filled, and 194 mod 13 = 12 picks
            // the looked-up block.
            for (int y = 5; y < 14; y++) for (int z = 1; z < 15; z++) for (int x = 1; x < 15; x++)
                if (Math.floorMod(x * 13 + y * 7 + z * 11, 7) < 3)
                    palette.setBlockState(x, y, z, states[Math.floorMod(
                            x * 17 + y * 23 + z * 31, states.length)]);
        }

        /**
         * false puts stone at the center's x 0 and air at the west chunk's x 15. true puts stone
         * at the west chunk's x 15, changing the neighbor only.
         */
        void edge(boolean neighbor) {
            if (!neighbor) palette.setBlockState(0, 3, 3, Blocks.STONE.defaultBlockState());
            LevelChunk west = chunks[RenderChunkRegion.index(
                    section.x() - 1, section.z() - 1, section.x() - 1, section.z())];
            west.getSection(west.getSectionIndex(section.origin().getY()))
                    .setBlockState(15, 3, 3, neighbor ? Blocks.STONE.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
        }

        /**
         * Single-use cache. The one createRegion call must match the scene's level and position.
         * It returns null for an all-air center when nullForEmpty is set, otherwise a fresh
         * snapshot, and runs duringSnapshot after building it but before returning.
         */
        RenderRegionCache cache(Runnable duringSnapshot) {
            return new RenderRegionCache() {
                private boolean used;

                @Override
                public RenderChunkRegion createRegion(Level supplied, SectionPos at, boolean nullForEmpty) {
                    check(!used && supplied == level && at.equals(section),
                            "Original createCompileTask changed isolated cache inputs");
                    used = true; RenderChunkRegion snapshot = nullForEmpty && palette.hasOnlyAir()
                            ? null : region();
                    if (duringSnapshot != null) duringSnapshot.run(); return snapshot;
                }
            };
        }

        /**
         * Snapshots all nine chunks and builds a RenderChunkRegion through its private constructor
         * with EMPTY model data. Every block of the section layer in each chunk must read back as
         * the identical state object, and the beacon entity must be present.
         */
        RenderChunkRegion region() {
            RenderChunk[] snapshots = new RenderChunk[9];
            for (int i = 0; i < 9; i++)
                snapshots[i] = RenderChunkSnapshotAccess.stellarAscent$create(chunks[i]);
            try {
                Constructor<RenderChunkRegion> ctor = RenderChunkRegion.class.getDeclaredConstructor(
                        Level.class, int.class, int.class, RenderChunk[].class, Long2ObjectFunction.class);
                ctor.setAccessible(true);
                RenderChunkRegion region = ctor.newInstance(level, section.x() - 1, section.z() - 1,
                        snapshots, ModelDataManager.EMPTY_SNAPSHOT);
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                for (int chunk = 0; chunk < 9; chunk++) {
                    LevelChunkSection source = chunks[chunk].getSection(
                            chunks[chunk].getSectionIndex(section.origin().getY()));
                    ChunkPos pos = chunks[chunk].getPos();
                    for (int i = 0; i < 4096; i++) {
                        cursor.set(pos.getMinBlockX() + (i & 15), section.origin().getY() + (i >> 8),
                                pos.getMinBlockZ() + (i >> 4 & 15));
                        check(region.getBlockState(cursor)
                                        == source.getBlockState(i & 15, i >> 8, i >> 4 & 15),
                                "Actual render-region snapshot read a live/foreign block state");
                    }
                }
                if (beacon != null) check(region.getBlockEntity(beacon.getBlockPos()) == beacon,
                        "Actual render-region snapshot lost its private original beacon");
                return region;
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot construct original isolated3x3 render region", failure);
            }
        }
    }

    /**
     * Walks the class and its superclasses for a declared field, so inherited private fields are
     * found; a field missing at every level throws with the class and field name.
     */
    private static Object get(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(object); }
            catch (NoSuchFieldException ignored) {} catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        throw new IllegalStateException("Missing original fixture field " + object.getClass().getName() + "." + name);
    }

    /**
     * Same superclass walk as get, writing the value into the first matching field.
     */
    private static void set(Object object, String name, Object value) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name); field.setAccessible(true);
                field.set(object, value); return;
            } catch (NoSuchFieldException ignored) {
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        throw new IllegalStateException("Missing private fixture field " + object.getClass().getName() + "." + name);
    }

    /**
     * True when no sunlight scene exists, or when the origin lies more than 512 blocks from the
     * scene centre in x or z, or more than 640 blocks from y 0. For example, with centre x 0, an
     * origin at x 600 passes on x alone.
     */
    private static boolean outsideLegacySunVolume(BlockPos origin) {
        try {
            Field field = SunVisibilityCache.class.getDeclaredField("scene");
            field.setAccessible(true);
            Object scene = field.get(null);
            if (scene == null) return true;
            BlockPos center = (BlockPos) get(scene, "center");
            return Math.abs((long) origin.getX() - center.getX()) > 512L
                    || Math.abs((long) origin.getY()) > 640L
                    || Math.abs((long) origin.getZ() - center.getZ()) > 512L;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot certify isolated rebuild outside live legacy sunlight volume",
                    failure);
        }
    }

    /**
     * duplicate leaves the source's position and limit unchanged; the remaining bytes are copied
     * out.
     */
    private static byte[] bytes(ByteBuffer source) {
        ByteBuffer copy = source.duplicate(); byte[] out = new byte[copy.remaining()];
        copy.get(out); return out;
    }

    /**
     * Requires the bound buffer to hold at least length bytes, then copies its first length bytes
     * through off-heap memory that is freed in finally.
     */
    private static byte[] read(int target, int length) {
        check(GL15.glGetBufferParameteri(target, GL15.GL_BUFFER_SIZE) >= length,
                "Private GPU storage shorter than original compiler result");
        ByteBuffer data = MemoryUtil.memAlloc(length);
        try { GL15.glGetBufferSubData(target, 0L, data); return bytes(data); }
        finally { MemoryUtil.memFree(data); }
    }

    /**
     * Every fixture failure is an IllegalStateException carrying the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Snapshot of the caller's GL bindings and BufferUploader's immediate-buffer field; close
     * restores them and requireRestored compares them. The element buffer binding is recorded only
     * with a nonzero VAO, because that binding is vertex-array state.
     */
    private static final class Bindings implements AutoCloseable {
        final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        final int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        final int element = vao == 0 ? 0 : GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        final Field immediate; final Object old;

        Bindings() {
            try {
                immediate = BufferUploader.class.getDeclaredField("lastImmediateBuffer");
                immediate.setAccessible(true); old = immediate.get(null);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }

        @Override public void close() {
            // The VAO is restored first, so the element binding goes back into the caller's vertex
            // array.
            GlStateManager._glBindVertexArray(vao);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            if (vao != 0) GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, element);
            try { immediate.set(null, old); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }

        void requireRestored() {
            check(GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING) == vao
                            && GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING) == array
                            && (vao == 0 || GL11.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING) == element),
                    "Actual rebuild changed caller GL buffer bindings");
            try { check(immediate.get(null) == old, "Actual rebuild changed immediate-buffer cache"); }
            catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * Static fixture only; never instantiated.
     */
    private NativeActualRebuildValidation() {
    }
}
