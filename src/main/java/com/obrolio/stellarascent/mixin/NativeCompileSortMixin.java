/*
 * Intercepts the point where a render section schedules a transparency resort task. When
 * NativeCompileSource reports an owner for the section, the task is stamped with a sort epoch
 * under the section's monitor. Sort validation may then capture the task instead of letting it be
 * scheduled. With no owner, the vanilla schedule call runs unchanged.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CompileEpochBarrier;
import com.obrolio.stellarascent.client.NativeActualSortValidation;
import com.obrolio.stellarascent.client.NativeCompileSectionFence;
import com.obrolio.stellarascent.client.NativeCompileSource;
import com.obrolio.stellarascent.client.NativeCompileUploadContext;
import com.obrolio.stellarascent.client.NativeSortFenceTask;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class NativeCompileSortMixin {
    @WrapOperation(method = "resortTransparency", allow = 1, require = 1, at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher;schedule(Lnet/minecraft/client/renderer/chunk/SectionRenderDispatcher$RenderSection$CompileTask;)V"))
    private void stellarAscent$registerSort(
        SectionRenderDispatcher dispatcher, @Coerce Object task,
        Operation<Void> original) {
        SectionRenderDispatcher.RenderSection section =
            (SectionRenderDispatcher.RenderSection) (Object) this;
        if (NativeCompileSource.owner(section) != null) {
            NativeSortFenceTask sort = (NativeSortFenceTask) task;
            // Tracking and stamping happen under the section's lock. A fenced sort cancel locks
            // the owner stored here, which is this same section, so it cannot run between track
            // and the stamp being stored.
            synchronized (section) {
                CompileEpochBarrier epochs =
                    ((NativeCompileSectionFence) section).stellarAscent$compileEpochs();
                epochs.track();
                // sortFence stores this section as owner, along with the stamp from epochs.sort.
                // The stamp is built from the task, the compiled section the task was created
                // with, and the packed origin.
                sort.stellarAscent$sortFence(section,
                    epochs.sort(task, sort.stellarAscent$sortCompiled(),
                        SectionPos.asLong(section.getOrigin())));
            }
            // When validation captures the task, the method returns early: the task is never
            // handed to the dispatcher, and sortRegistered is not called.
            if (NativeActualSortValidation.capture(section, task)) {
                return;
            }
            NativeCompileUploadContext.sortRegistered();
        }
        original.call(dispatcher, task);
    }
}
