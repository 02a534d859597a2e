/*
 * Limits how many pending section uploads SectionRenderDispatcher drains while ClientHugeWorld is
 * enabled. Each queue poll in uploadAllPendingUploads is wrapped. When the dispatcher is open, the
 * mode is enabled and a client level exists, FrameWorkBudget.allow is asked with the current frame
 * id and nanoTime, and a refusal returns null instead of polling.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.ClientHugeWorld;
import com.obrolio.stellarascent.client.FrameWorkBudget;
import com.obrolio.stellarascent.client.NativeUploadProbe;
import com.obrolio.stellarascent.client.StellarRenderClock;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SectionRenderDispatcher.class)
public abstract class NativeUploadBudgetMixin {
    @Shadow private boolean closed;
    @Unique private final FrameWorkBudget stellarAscent$uploads =
        new FrameWorkBudget(1_000_000L);

    @WrapOperation(
        method = "uploadAllPendingUploads",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/Queue;poll()Ljava/lang/Object;"
        )
    )
    private Object stellarAscent$boundedUploads(
        final Queue<?> queue, final Operation<Object> original) {
        final boolean bounded = !closed
            && ClientHugeWorld.enabled()
            && Minecraft.getInstance().level != null;
        final boolean blocked = bounded && !stellarAscent$uploads.allow(
            StellarRenderClock.frameId(),
            System.nanoTime()
        );
        // Returning null ends the vanilla drain loop and leaves the rest of the queue for a later
        // call. NativeUploadProbe hears about every poll, including polls that are not bounded.
        final Object next = blocked ? null : original.call(queue);
        NativeUploadProbe.poll(bounded, blocked, next != null, closed);
        return next;
    }
}
