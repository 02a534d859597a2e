// Plain stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher: only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderType;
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
    private final Queue<RenderSection.CompileTask> compileQueue = new ConcurrentLinkedQueue<>();
    private Vec3 camera = Vec3.ZERO;
    private boolean closed;

    public SectionRenderDispatcher(ClientLevel level, LevelRenderer renderer, Executor executor, RenderBuffers buffers, BlockRenderDispatcher blockRenderer, BlockEntityRenderDispatcher blockEntityRenderer) { this.level = level; this.executor = executor; }

    public Vec3 getCameraPosition() { return camera; }
    public boolean isQueueEmpty() { return compileQueue.isEmpty() && toUpload.isEmpty(); }
    public String getStats() { return String.format("pC: %03d, aB: %02d", compileQueue.size(), toUpload.size()); }
    public void uploadAllPendingUploads() { Runnable r; while ((r = toUpload.poll()) != null) r.run(); }
    public CompletableFuture<Void> uploadSectionIndexBuffer(ByteBufferBuilder.Result indices, VertexBuffer buffer) { return CompletableFuture.runAsync(() -> { buffer.bind(); buffer.uploadIndexBuffer(indices); }, toUpload::add); }
    public void dispose() { closed = true; compileQueue.clear(); toUpload.clear(); }

    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection() {
            @Override public boolean facesCanSeeEachother(Direction from, Direction to) { return false; }
        };
        public static final CompiledSection EMPTY = new CompiledSection() {
            @Override public boolean facesCanSeeEachother(Direction from, Direction to) { return true; }
        };
        final Set<RenderType> hasBlocks = new java.util.HashSet<>();
        final List<BlockEntity> renderableBlockEntities = new ArrayList<>();

        public boolean hasNoRenderableLayers() { return hasBlocks.isEmpty(); }
        public boolean isEmpty(RenderType type) { return !hasBlocks.contains(type); }
        public List<BlockEntity> getRenderableBlockEntities() { return renderableBlockEntities; }
        /** With no visibility set computed every face sees every other. */
        public boolean facesCanSeeEachother(Direction from, Direction to) { return true; }
    }

    public static class RenderSection {
        private final SectionRenderDispatcher dispatcher;
        public final int index;
        private final BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos(-1, -1, -1);
        private final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        public final AtomicReference<CompiledSection> compiled = new AtomicReference<>(CompiledSection.UNCOMPILED);
        private boolean dirty = true;
        private boolean playerChanged;

        public RenderSection(SectionRenderDispatcher dispatcher, int index, int x, int y, int z) { this.dispatcher = dispatcher; this.index = index; setOrigin(x, y, z); }

        public void setOrigin(int x, int y, int z) { releaseBuffers(); origin.set(x, y, z); }
        public BlockPos getOrigin() { return origin; }
        public CompiledSection getCompiled() { return compiled.get(); }
        public VertexBuffer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new VertexBuffer(VertexBuffer.Usage.STATIC)); }
        public void releaseBuffers() { compiled.set(CompiledSection.UNCOMPILED); buffers.values().forEach(VertexBuffer::close); buffers.clear(); dirty = true; }
        public boolean hasAllNeighbors() { return dispatcher.level.hasChunk((origin.getX() >> 4) - 1, (origin.getZ() >> 4) - 1) && dispatcher.level.hasChunk((origin.getX() >> 4) + 1, (origin.getZ() >> 4) + 1); }
        public void setDirty(boolean playerChanged) { boolean was = dirty; dirty = true; this.playerChanged = playerChanged | (was && this.playerChanged); }
        public void setNotDirty() { dirty = false; playerChanged = false; }
        public boolean isDirty() { return dirty; }
        public boolean resortTransparency(RenderType type, SectionRenderDispatcher dispatcher) { return !compiled.get().isEmpty(type); }

        public CompileTask createCompileTask(RenderRegionCache cache) { return new CompileTask(cache.createRegion(dispatcher.level, net.minecraft.core.SectionPos.of(origin), false)); }

        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) {
            CompileTask task = createCompileTask(cache);
            dispatcher.compileQueue.add(task);
            dispatcher.executor.execute(() -> { if (dispatcher.compileQueue.remove(task) && !dispatcher.closed) task.doTask(); });
        }

        /** Compiles the section; with no block meshes built, the result is the empty section. */
        public class CompileTask {
            private final RenderChunkRegion region;

            CompileTask(RenderChunkRegion region) { this.region = region; }

            private final AtomicBoolean isCancelled = new AtomicBoolean();

            public void cancel() { isCancelled.set(true); }

            public CompletableFuture<Void> doTask() {
                if (!isCancelled.get()) dispatcher.toUpload.add(() -> compiled.set(CompiledSection.EMPTY));
                return CompletableFuture.completedFuture(null);
            }
        }
    }
}
