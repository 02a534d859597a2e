/*
 * Instruments SectionRenderDispatcher.uploadAllPendingUploads for NativeUploadProbe. The whole
 * drain is timed from head to return, and each Runnable.run call inside it is timed as a single
 * job, so per-job spans nest within the drain span.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeUploadProbe;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SectionRenderDispatcher.class)
public abstract class PerformanceNativeUploadProbeMixin {
    /**
     * Holds the token from beginDrain per dispatcher, so the return hook can hand it back to
     * endDrain; each drain overwrites it.
     */
    @Unique
    private long stellarAscent$drainStarted;

    @Inject(method = "uploadAllPendingUploads", at = @At("HEAD"))
    private void stellarAscent$beginDrain(CallbackInfo ci) {
        stellarAscent$drainStarted = NativeUploadProbe.beginDrain();
    }

    @Inject(method = "uploadAllPendingUploads", at = @At("RETURN"))
    private void stellarAscent$endDrain(CallbackInfo ci) {
        NativeUploadProbe.endDrain(stellarAscent$drainStarted);
    }

    @WrapOperation(
            method = "uploadAllPendingUploads",
            at = @At(value = "INVOKE", target = "Ljava/lang/Runnable;run()V"))
    private void stellarAscent$measureJob(Runnable job, Operation<Void> original) {
        // endJob runs in finally, so a job that throws still closes its span.
        long started = NativeUploadProbe.beginJob();
        try {
            original.call(job);
        } finally {
            NativeUploadProbe.endJob(started);
        }
    }
}
