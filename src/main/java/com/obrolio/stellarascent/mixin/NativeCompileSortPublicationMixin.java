/*
 * Gives the transparency resort task a fence. The sort registration hook fills the owner and stamp
 * through sortFence. After that, cancellation runs under the owner's monitor and reports itself to
 * the owner's epoch barrier, and index-buffer uploads go through sort validation and the INDEX
 * upload context. Until sortFence is called, every hook falls through to vanilla.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileEpochBarrier;
import com.obrolio.stellarascent.client.NativeActualSortValidation;
import com.obrolio.stellarascent.client.NativeCompileSectionFence;
import com.obrolio.stellarascent.client.NativeCompileUploadContext;
import com.obrolio.stellarascent.client.NativeSortFenceTask;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$ResortTransparencyTask")
public abstract class NativeCompileSortPublicationMixin implements NativeSortFenceTask {
    /**
     * Shadowed so that stellarAscent$sortCompiled can return the compiled section this task was
     * built with, which the registration hook uses for the stamp.
     */
    @Shadow @Final private SectionRenderDispatcher.CompiledSection compiledSection;

    /**
     * Written last in sortFence and volatile, so a thread that reads true also sees the owner and
     * stamp written before it.
     */
    @Unique private volatile boolean stellarAscent$sortFenced;
    @Unique private SectionRenderDispatcher.RenderSection stellarAscent$sortOwner;
    @Unique private CompileEpochBarrier.Sort stellarAscent$sortStamp;

    @Override public boolean stellarAscent$nativeSortFence() { return stellarAscent$sortFenced; }
    @Override public SectionRenderDispatcher.RenderSection stellarAscent$sortOwner() { return stellarAscent$sortOwner; }
    @Override public CompileEpochBarrier.Sort stellarAscent$sortStamp() { return stellarAscent$sortStamp; }
    @Override public SectionRenderDispatcher.CompiledSection stellarAscent$sortCompiled() { return compiledSection; }
    @Override public void stellarAscent$sortFence(
        SectionRenderDispatcher.RenderSection owner, CompileEpochBarrier.Sort captured) {
        stellarAscent$sortOwner = owner;
        stellarAscent$sortStamp = captured;
        stellarAscent$sortFenced = true;
    }

    /**
     * The vanilla cancel and cancelSort run under one lock on the owner. This is the monitor held
     * while the sort is registered, so a fenced cancel cannot interleave with the registration
     * block, and cancelSort always follows the vanilla cancel.
     */
    @WrapMethod(method = "cancel")
    private void stellarAscent$cancelSort(Operation<Void> original) {
        if (!stellarAscent$sortFenced) { original.call(); return; }
        synchronized (stellarAscent$sortOwner) {
            original.call();
            ((NativeCompileSectionFence) stellarAscent$sortOwner)
                .stellarAscent$compileEpochs().cancelSort(this);
        }
    }

    /**
     * Wraps the single index upload in doTask. Fenced tasks first report the indices and target
     * buffer to sort validation, then upload through NativeCompileUploadContext.INDEX with this
     * task, and the resulting future goes back to doTask.
     */
    @WrapOperation(method = "doTask", allow = 1, require = 1, at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;uploadSectionIndexBuffer(Lcom/mojang/blaze3d/vertex/ByteBufferBuilder$Result;Lcom/mojang/blaze3d/vertex/VertexBuffer;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> stellarAscent$queueIndex(
        SectionRenderDispatcher dispatcher, ByteBufferBuilder.Result indices, VertexBuffer buffer,
        Operation<CompletableFuture<Void>> original) {
        if (!stellarAscent$sortFenced) return original.call(dispatcher, indices, buffer);
        NativeActualSortValidation.queue(this, indices, buffer);
        return NativeCompileUploadContext.INDEX.with(this,
            () -> original.call(dispatcher, indices, buffer));
    }
}
