/*
 * Hooks the vanilla section rebuild task so that, once a task carries the native fence flag, its
 * run, cancellation, compile result, renderer publication, block-entity publication and layer
 * uploads pass through this mod's fence and validation helpers. Per-task state lives in the unique
 * fields and is read and written through the two task interfaces. The owner must be set before the
 * flag is turned on, because fenced cancellation locks on it. Unfenced tasks take the vanilla path
 * at every publishing, cancelling and upload hook, and the run wrapper also requires coalescing to
 * be enabled. Both publication hooks hand CompilePublicationFence the section's current task and
 * this task's cancel flag, and defer the vanilla call to it.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileEpochBarrier;
import com.obrolio.stellarascent.client.CompilePublicationFence;
import com.obrolio.stellarascent.client.CompileTaskCancellation;
import com.obrolio.stellarascent.client.CompileTaskTerminal;
import com.obrolio.stellarascent.client.NativeActualRebuildValidation;
import com.obrolio.stellarascent.client.NativeCompileCoalescing;
import com.obrolio.stellarascent.client.NativeCompileFenceTask;
import com.obrolio.stellarascent.client.NativeCompileOwnership;
import com.obrolio.stellarascent.client.NativeCompileSectionFence;
import com.obrolio.stellarascent.client.NativeCompileSource;
import com.obrolio.stellarascent.client.NativeCompileTerminalTask;
import com.obrolio.stellarascent.client.NativeCompileUploadContext;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$RebuildTask")
public abstract class NativeCompilePublicationMixin implements NativeCompileFenceTask, NativeCompileTerminalTask {
    /**
     * Volatile so that a flag set by one thread is seen by the threads that later run, cancel or
     * publish this task.
     */
    @Unique private volatile boolean stellarAscent$nativeFence;
    /**
     * Monitor held around a fenced cancel. It must be non-null whenever the fence flag is true,
     * because synchronizing on null throws NullPointerException.
     */
    @Unique private SectionRenderDispatcher.RenderSection stellarAscent$fenceOwner;
    @Unique private long stellarAscent$creationCompletions;
    @Unique private NativeCompileSource.Source stellarAscent$compileSource;
    /**
     * Epochs captured at creation. They are passed back, with the compiled section and the packed
     * origin, once the renderer publication returns normally.
     */
    @Unique private CompileEpochBarrier.Build stellarAscent$creationEpochs;
    /**
     * Created only when coalescing is enabled and null otherwise. The terminal accessor reports
     * null as QUEUED, and the run wrapper never reaches it because it checks the same flag first.
     */
    @Unique private final CompileTaskTerminal.Tracker stellarAscent$terminal =
        NativeCompileCoalescing.ENABLED ? new CompileTaskTerminal.Tracker() : null;

    @Override public NativeCompileTerminalTask.State stellarAscent$terminal() {
        return stellarAscent$terminal == null ? NativeCompileTerminalTask.State.QUEUED : stellarAscent$terminal.state();
    }
    /**
     * Plain accessors backing the interface methods. They only read or write the unique fields and
     * take no lock.
     */
    @Override public boolean stellarAscent$nativeFence() { return stellarAscent$nativeFence; }
    @Override public void stellarAscent$nativeFence(boolean enabled) { stellarAscent$nativeFence = enabled; }
    @Override public SectionRenderDispatcher.RenderSection stellarAscent$fenceOwner() { return stellarAscent$fenceOwner; }
    @Override public void stellarAscent$fenceOwner(SectionRenderDispatcher.RenderSection owner) { stellarAscent$fenceOwner = owner; }
    @Override public long stellarAscent$creationCompletions() { return stellarAscent$creationCompletions; }
    @Override public void stellarAscent$creationCompletions(long completions) { stellarAscent$creationCompletions = completions; }
    @Override public NativeCompileSource.Source stellarAscent$compileSource() { return stellarAscent$compileSource; }
    @Override public void stellarAscent$compileSource(NativeCompileSource.Source source) { stellarAscent$compileSource = source; }
    @Override public CompileEpochBarrier.Build stellarAscent$creationEpochs() { return stellarAscent$creationEpochs; }
    @Override public void stellarAscent$creationEpochs(CompileEpochBarrier.Build epochs) { stellarAscent$creationEpochs = epochs; }

    /**
     * Wraps the whole rebuild run. Only fenced tasks with coalescing enabled go through the
     * terminal tracker, and callers then receive the future that CompileTaskTerminal.run returns
     * rather than the vanilla one.
     */
    @WrapMethod(method = "doTask")
    private CompletableFuture<?> stellarAscent$observeOriginalTerminal(
        SectionBufferBuilderPack buffers, Operation<CompletableFuture<?>> original) {
        if (!NativeCompileCoalescing.ENABLED || !stellarAscent$nativeFence) {
            return original.call(buffers);
        }
        // The tracker is non-null here because ENABLED was checked above. The vanilla run and the
        // mapping to the original result are both handed over unexecuted.
        CompletableFuture<?> future = CompileTaskTerminal.run(
            stellarAscent$terminal, () -> original.call(buffers), CompileTaskTerminal::originalResult);
        // The future is reported to validation before it is returned, so validation has it before
        // any caller can chain on it.
        NativeActualRebuildValidation.originalFuture(this, future);
        return future;
    }

    /**
     * A fenced cancel runs under the fence owner's monitor, so it cannot interleave with any other
     * block synchronized on that same section object.
     */
    @WrapMethod(method = "cancel")
    private void stellarAscent$fenceDirectCancellation(Operation<Void> original) {
        NativeCompileFenceTask task = this;
        if (!task.stellarAscent$nativeFence()) {
            original.call();
            return;
        }
        synchronized (task.stellarAscent$fenceOwner()) {
            original.call();
        }
    }

    /**
     * Wraps both setCompiled calls, one in doTask and one in its lambda. With allow, require and
     * expect all set to 2, the mixin fails to apply unless exactly two call sites match.
     */
    @WrapOperation(method = {"doTask", "lambda$doTask$1"}, allow = 2, require = 2, expect = 2, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;setCompiled(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$CompiledSection;)V"))
    private void stellarAscent$publishCurrent(
        SectionRenderDispatcher.RenderSection section, SectionRenderDispatcher.CompiledSection compiled,
        Operation<Void> original) {
        // This cast works because the CompileTask mixin adds CompileTaskCancellation to this
        // task's superclass.
        CompileTaskCancellation task = (CompileTaskCancellation) this;
        if (!stellarAscent$nativeFence()) {
            original.call(section, compiled);
            return;
        }
        // Validation is told about the attempt before the publication fence is consulted, whatever
        // the fence then does with the action.
        NativeActualRebuildValidation.beforeCompiled(this, section);
        // The fence gets the section, this task, a supplier of the section's current compile task,
        // this task's cancel flag and the publication action. The action is deferred, so whether
        // and when setCompiled runs is up to the fence.
        CompilePublicationFence.publish(
            section, task,
            () -> ((NativeCompileOwnership) section).stellarAscent$currentCompileTask(),
            task::stellarAscent$cancelled,
            () -> {
                // Validation hooks bracket the renderer publication. The after hook sits in
                // finally, so it still fires if setCompiled throws. The epoch record that follows
                // runs only after a normal return, and it uses the creation epochs, the compiled
                // section and the origin packed with SectionPos.asLong.
                NativeActualRebuildValidation.beforeRendererPublication(section);
                try {
                    original.call(section, compiled);
                } finally {
                    NativeActualRebuildValidation.afterRendererPublication(section);
                }
                ((NativeCompileSectionFence) section).stellarAscent$compileEpochs().published(
                    stellarAscent$creationEpochs, compiled, SectionPos.asLong(section.getOrigin()));
            });
    }

    /**
     * Applies the same fencing to the two updateGlobalBlockEntities calls in doTask, again pinned
     * to exactly two matches. There is no finally here, so afterEntities is skipped if the vanilla
     * update throws, and no epoch is recorded.
     */
    @WrapOperation(method = "doTask", allow = 2, require = 2, expect = 2, at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection;updateGlobalBlockEntities(Ljava/util/Collection;)V"))
    private void stellarAscent$publishCurrentEntities(
        SectionRenderDispatcher.RenderSection section, Collection<BlockEntity> entities,
        Operation<Void> original) {
        CompileTaskCancellation task = (CompileTaskCancellation) this;
        if (!stellarAscent$nativeFence()) {
            original.call(section, entities);
            return;
        }
        NativeActualRebuildValidation.beforeEntities(this, section);
        CompilePublicationFence.publish(
            section, task,
            () -> ((NativeCompileOwnership) section).stellarAscent$currentCompileTask(),
            task::stellarAscent$cancelled,
            () -> {
                original.call(section, entities);
                NativeActualRebuildValidation.afterEntities(section);
            });
    }

    /**
     * Observes the single compile call in doTask and passes its results to validation before
     * returning them unchanged. Unlike the other hooks, this one runs for fenced and unfenced
     * tasks alike.
     */
    @WrapOperation(method = "doTask", allow = 1, require = 1, at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionCompiler;compile(Lnet/minecraft/core/SectionPos;Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;Lcom/mojang/blaze3d/vertex/VertexSorting;Lnet/minecraft/client/renderer/SectionBufferBuilderPack;Ljava/util/List;)Lnet/minecraft/client/renderer/chunk/SectionCompiler$Results;"))
    private SectionCompiler.Results stellarAscent$observeOriginalCompiler(
        SectionCompiler compiler, SectionPos section, RenderChunkRegion region, VertexSorting sorting,
        SectionBufferBuilderPack buffers, List<AddSectionGeometryEvent.AdditionalSectionRenderer> renderers,
        Operation<SectionCompiler.Results> original) {
        SectionCompiler.Results results = original.call(compiler, section, region, sorting,
            buffers, renderers);
        NativeActualRebuildValidation.compiled(this, results);
        return results;
    }

    /**
     * For fenced tasks, each layer upload from the doTask lambda is made through
     * NativeCompileUploadContext.SCOPE.with with this task, and whatever that returns goes back to
     * the lambda. No allow or require is set, so every matching call site is wrapped.
     */
    @WrapOperation(method = "lambda$doTask$0", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;uploadSectionLayer(Lcom/mojang/blaze3d/vertex/MeshData;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> stellarAscent$queueOwnedUpload(SectionRenderDispatcher dispatcher,
        MeshData mesh, VertexBuffer buffer, Operation<CompletableFuture<Void>> original) {
        CompileTaskCancellation task = (CompileTaskCancellation) this;
        if (!stellarAscent$nativeFence()) return original.call(dispatcher, mesh, buffer);
        return NativeCompileUploadContext.SCOPE.with(task, () -> original.call(dispatcher, mesh, buffer));
    }
}
