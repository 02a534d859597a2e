// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Sections and their compile queue; compiling draws no meshes here, so each compile publishes an empty section. */
public class SectionRenderDispatcher {
    private final ClientLevel level;
    private final Executor executor;
    private final Queue<Runnable> toUpload = new ConcurrentLinkedQueue<>();
    /** Recompiles of sections already shown, nearest first; then first compiles in the order asked. */
    private final PriorityBlockingQueue<RenderSection.CompileTask> toBatchHighPriority = new PriorityBlockingQueue<>();
    private final Queue<RenderSection.CompileTask> toBatchLowPriority = new LinkedBlockingDeque<>();
    private volatile int toBatchCount;
    private Vec3 camera = Vec3.ZERO;
    private boolean closed;
    /** Compiles draw no meshes here, so the tasks share one buffer pack for their index sorts. */
    private final SectionBufferBuilderPack fixedBuffers = new SectionBufferBuilderPack();
    final SectionCompiler sectionCompiler = new SectionCompiler();

    private final LevelRenderer renderer;

    /**
     * The last three arguments are ignored; Minecraft takes its fixed buffer pack and buffer pool
     * from the render buffers and builds its section compiler from the two renderers.
     */
    public SectionRenderDispatcher(ClientLevel level, LevelRenderer renderer, Executor executor, RenderBuffers buffers, BlockRenderDispatcher blockRenderer, BlockEntityRenderDispatcher blockEntityRenderer) { this.level = level; this.renderer = renderer; this.executor = executor; }

    public Vec3 getCameraPosition() { return camera; }
    public boolean isQueueEmpty() { return toBatchCount == 0 && toUpload.isEmpty(); }
    public String getStats() { return String.format("pC: %03d, aB: %02d", toBatchCount, toUpload.size()); }

    /** Queues the task and hands every queued task to the executor. */
    public void schedule(RenderSection.CompileTask task) {
        if (closed) return;
        if (task.isRecompile) toBatchHighPriority.offer(task); else toBatchLowPriority.offer(task);
        toBatchCount = toBatchHighPriority.size() + toBatchLowPriority.size();
        runTask();
    }

    private void runTask() {
        RenderSection.CompileTask task;
        while ((task = pollTask()) != null) {
            RenderSection.CompileTask next = task;
            // Every queued task starts at once, and all share the one fixedBuffers pack; Minecraft
            // starts a task only while its buffer pool has a free pack, gives each task its own,
            // and returns it when the task finishes.
            executor.execute(() -> { if (!closed) next.doTask(fixedBuffers); });
        }
    }

    /** The next task: the high-priority queue first, then the low one. */
    private RenderSection.CompileTask pollTask() {
        RenderSection.CompileTask task = toBatchHighPriority.poll();
        // The high-priority queue always wins here; Minecraft takes a low-priority task after a
        // few high ones so first compiles still advance.
        if (task == null) task = toBatchLowPriority.poll();
        toBatchCount = toBatchHighPriority.size() + toBatchLowPriority.size();
        return task;
    }
    public void uploadAllPendingUploads() { Runnable r; while ((r = toUpload.poll()) != null) r.run(); }
    public CompletableFuture<Void> uploadSectionLayer(MeshData mesh, VertexBuffer buffer) {
        if (closed) return CompletableFuture.completedFuture(null);
        // Unlike Minecraft, the mesh is not closed when the buffer is invalid, and the buffer is
        // not unbound after the upload.
        return CompletableFuture.runAsync(() -> { if (!buffer.isInvalid()) { buffer.bind(); buffer.upload(mesh); } }, toUpload::add);
    }
    public CompletableFuture<Void> uploadSectionIndexBuffer(ByteBufferBuilder.Result indices, VertexBuffer buffer) { return CompletableFuture.runAsync(() -> { buffer.bind(); buffer.uploadIndexBuffer(indices); }, toUpload::add); }
    public void dispose() { closed = true; toBatchHighPriority.clear(); toBatchLowPriority.clear(); toBatchCount = 0; toUpload.clear(); }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection() {
            @Override public boolean facesCanSeeEachother(Direction from, Direction to) { return false; }
        };
        public static final CompiledSection EMPTY = new CompiledSection() {
            @Override public boolean facesCanSeeEachother(Direction from, Direction to) { return true; }
        };
        final Set<RenderType> hasBlocks = new java.util.HashSet<>();
        final List<BlockEntity> renderableBlockEntities = new ArrayList<>();
        /** The translucent layer's quad centroids, kept for later resorts; null when it has none. */
        MeshData.SortState transparencyState;

        public boolean hasNoRenderableLayers() { return hasBlocks.isEmpty(); }
        public boolean isEmpty(RenderType type) { return !hasBlocks.contains(type); }
        public List<BlockEntity> getRenderableBlockEntities() { return renderableBlockEntities; }
        /** With no visibility set computed every face sees every other. */
        public boolean facesCanSeeEachother(Direction from, Direction to) { return true; }
    }

    public static class RenderSection implements RenderSectionExtension {
        private final SectionRenderDispatcher dispatcher;
        public final int index;
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        /** Block entities drawn even when their section is out of view. */
        private final Set<BlockEntity> globalBlockEntities = new HashSet<>();
        private CompileTask lastCompileTask;
        private ResortTransparencyTask lastResortTransparencyTask;
        public final AtomicReference<CompiledSection> compiled = new AtomicReference<>(CompiledSection.UNCOMPILED);
        private boolean dirty = true;
        private boolean playerChanged;
        /** Whether block changes mark the section dirty (Sable's listener). */
        private boolean listening = true;

        public RenderSection(SectionRenderDispatcher dispatcher, int index, int x, int y, int z) { this.dispatcher = dispatcher; this.index = index; setOrigin(x, y, z); }

        @Override public void sable$setListening(boolean listening) { this.listening = listening; }
        public boolean sable$listening() { return listening; }

        /**
         * This resets the section and closes its buffers on every call, even when the origin is
         * unchanged; Minecraft resets only when the origin moves and keeps its buffers.
         */
        public void setOrigin(int x, int y, int z) { releaseBuffers(); origin.set(x, y, z); }
        public BlockPos getOrigin() { return origin; }
        public CompiledSection getCompiled() { return compiled.get(); }
        /**
         * Buffers are made on first request here; Minecraft makes one per chunk layer when the
         * section is created.
         */
        public VertexBuffer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new VertexBuffer(VertexBuffer.Usage.STATIC)); }
        public void releaseBuffers() { reset(); buffers.values().forEach(VertexBuffer::close); buffers.clear(); }
        public void reset() { cancelTasks(); compiled.set(CompiledSection.UNCOMPILED); dirty = true; }
        void setCompiled(CompiledSection compiled) { this.compiled.set(compiled); }

        /** Cancels the compile under way; true when there was one. */
        protected boolean cancelTasks() {
            boolean cancelled = false;
            if (lastCompileTask != null) { lastCompileTask.cancel(); lastCompileTask = null; cancelled = true; }
            if (lastResortTransparencyTask != null) { lastResortTransparencyTask.cancel(); lastResortTransparencyTask = null; }
            return cancelled;
        }

        /** Replaces the section's global block entities and tells the level renderer which left and which came. */
        private void updateGlobalBlockEntities(Collection<BlockEntity> blockEntities) {
            Set<BlockEntity> removed, added = new HashSet<>(blockEntities);
            synchronized (globalBlockEntities) {
                removed = new HashSet<>(globalBlockEntities);
                removed.removeAll(blockEntities);
                added.removeAll(globalBlockEntities);
                globalBlockEntities.clear();
                globalBlockEntities.addAll(blockEntities);
            }
            if (dispatcher.renderer != null) dispatcher.renderer.updateGlobalBlockEntities(removed, added);
        }

        /** Squared distance from the main camera to the section's centre. */
        public double getDistToPlayerSqr() {
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double x = origin.getX() + 8.0 - camera.x, y = origin.getY() + 8.0 - camera.y, z = origin.getZ() + 8.0 - camera.z;
            return x * x + y * y + z * z;
        }

        /** Sorts translucent quads back to front from the dispatcher's camera, in section-relative coordinates. */
        private VertexSorting createVertexSorting() {
            Vec3 camera = dispatcher.getCameraPosition();
            return VertexSorting.byDistance((float) (camera.x - origin.getX()), (float) (camera.y - origin.getY()), (float) (camera.z - origin.getZ()));
        }
        /**
         * Only the two diagonal chunks at the region's corners are checked; Minecraft returns true
         * within 24 blocks of the camera and otherwise needs the four side neighbours loaded.
         */
        public boolean hasAllNeighbors() { return dispatcher.level.hasChunk((origin.getX() >> 4) - 1, (origin.getZ() >> 4) - 1) && dispatcher.level.hasChunk((origin.getX() >> 4) + 1, (origin.getZ() >> 4) + 1); }
        public void setDirty(boolean playerChanged) { boolean was = dirty; dirty = true; this.playerChanged = playerChanged | (was && this.playerChanged); }
        public void setNotDirty() { dirty = false; playerChanged = false; }
        public boolean isDirty() { return dirty; }
        /** Schedules a resort of the layer's quads from the camera; false when the compiled section keeps none to sort. */
        public boolean resortTransparency(RenderType type, SectionRenderDispatcher dispatcher) {
            CompiledSection compiled = this.compiled.get();
            if (lastResortTransparencyTask != null) lastResortTransparencyTask.cancel();
            if (compiled.transparencyState == null || compiled.isEmpty(type)) return false;
            lastResortTransparencyTask = new ResortTransparencyTask(getDistToPlayerSqr(), compiled);
            dispatcher.schedule(lastResortTransparencyTask);
            return true;
        }

        /** Cancels the compile under way and makes the next one; a section already compiled recompiles first. */
        public CompileTask createCompileTask(RenderRegionCache cache) {
            cancelTasks();
            RenderChunkRegion region = cache.createRegion(dispatcher.level, net.minecraft.core.SectionPos.of(origin), false);
            // Only a section already compiled counts as a recompile here; Minecraft also counts a
            // first compile as a recompile once it has been cancelled more than twice.
            lastCompileTask = new RebuildTask(getDistToPlayerSqr(), region, compiled.get() != CompiledSection.UNCOMPILED);
            return lastCompileTask;
        }

        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) {
            dispatcher.schedule(createCompileTask(cache));
        }

        /** A job on the section run by the dispatcher's executor: nearest first among recompiles. */
        public abstract class CompileTask implements Comparable<CompileTask> {
            protected final double distAtCreation;
            protected final AtomicBoolean isCancelled = new AtomicBoolean();
            protected final boolean isRecompile;

            CompileTask(double distAtCreation, boolean isRecompile) { this.distAtCreation = distAtCreation; this.isRecompile = isRecompile; }

            public abstract CompletableFuture<SectionTaskResult> doTask(SectionBufferBuilderPack buffers);
            public abstract void cancel();

            @Override public int compareTo(CompileTask other) { return Double.compare(distAtCreation, other.distAtCreation); }
        }

        /** Compiles the section from its region, uploads each layer drawn, then publishes the compiled section. */
        class RebuildTask extends CompileTask {
            protected RenderChunkRegion region;

            RebuildTask(double distAtCreation, RenderChunkRegion region, boolean isRecompile) { super(distAtCreation, isRecompile); this.region = region; }

            @Override
            public CompletableFuture<SectionTaskResult> doTask(SectionBufferBuilderPack buffers) {
                if (isCancelled.get()) return CompletableFuture.completedFuture(SectionTaskResult.CANCELLED);
                RenderChunkRegion region = this.region;
                this.region = null;
                if (region == null) {
                    updateGlobalBlockEntities(Set.of());
                    setCompiled(CompiledSection.EMPTY);
                    return CompletableFuture.completedFuture(SectionTaskResult.SUCCESSFUL);
                }
                SectionCompiler.Results results = dispatcher.sectionCompiler.compile(net.minecraft.core.SectionPos.of(origin), region, createVertexSorting(), buffers, List.of());
                updateGlobalBlockEntities(results.globalBlockEntities);
                if (isCancelled.get()) { results.release(); return CompletableFuture.completedFuture(SectionTaskResult.CANCELLED); }
                CompiledSection compiled = new CompiledSection();
                compiled.renderableBlockEntities.addAll(results.blockEntities);
                compiled.transparencyState = results.transparencyState;
                List<CompletableFuture<Void>> uploads = new ArrayList<>();
                results.renderedLayers.forEach((type, mesh) -> { uploads.add(dispatcher.uploadSectionLayer(mesh, getBuffer(type))); compiled.hasBlocks.add(type); });
                return CompletableFuture.allOf(uploads.toArray(new CompletableFuture<?>[0])).handle((done, failure) -> {
                    if (failure != null || isCancelled.get()) return SectionTaskResult.CANCELLED;
                    setCompiled(compiled);
                    return SectionTaskResult.SUCCESSFUL;
                });
            }

            @Override public void cancel() { region = null; isCancelled.set(true); }
        }

        /** Sorts the translucent quads of a compiled section again from the camera and uploads their indices. */
        class ResortTransparencyTask extends CompileTask {
            private final CompiledSection compiledSection;

            ResortTransparencyTask(double distAtCreation, CompiledSection compiledSection) { super(distAtCreation, true); this.compiledSection = compiledSection; }

            @Override
            public CompletableFuture<SectionTaskResult> doTask(SectionBufferBuilderPack buffers) {
                MeshData.SortState state = compiledSection.transparencyState;
                if (isCancelled.get() || state == null || compiledSection.isEmpty(RenderType.translucent())) return CompletableFuture.completedFuture(SectionTaskResult.CANCELLED);
                ByteBufferBuilder.Result indices = state.buildSortedIndexBuffer(buffers.buffer(RenderType.translucent()), createVertexSorting());
                if (indices == null) return CompletableFuture.completedFuture(SectionTaskResult.CANCELLED);
                if (isCancelled.get()) { indices.close(); return CompletableFuture.completedFuture(SectionTaskResult.CANCELLED); }
                return dispatcher.uploadSectionIndexBuffer(indices, getBuffer(RenderType.translucent())).thenApply(done -> isCancelled.get() ? SectionTaskResult.CANCELLED : SectionTaskResult.SUCCESSFUL);
            }

            @Override public void cancel() { isCancelled.set(true); }
        }
    }

    public enum SectionTaskResult { SUCCESSFUL, CANCELLED }
}
