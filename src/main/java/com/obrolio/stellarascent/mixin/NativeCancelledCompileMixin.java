/*
 * Keeps cancelled compile tasks from being handed out by the dispatcher's pollTask. At the head of
 * a poll, once the two pending queues together hold at least 512 tasks, both are compacted against
 * the tasks' cancellation flag, at most once every 250 ms. Each queue poll inside pollTask is
 * routed through CancelledMeshWork.poll with the same flag test. At return, toBatchCount is
 * rebuilt from the two queue sizes so it agrees with whatever these hooks removed.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.CancelledMeshWork;
import com.obrolio.stellarascent.client.CompileTaskCancellation;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionRenderDispatcher.class)
public abstract class NativeCancelledCompileMixin {
    @Shadow private volatile int toBatchCount;
    @Shadow @Final private PriorityBlockingQueue<?> toBatchHighPriority;
    @Shadow @Final private Queue<?> toBatchLowPriority;

    /**
     * System.nanoTime deadline before which no compaction pass runs; it starts at 0 and each pass
     * pushes it 250 ms ahead.
     */
    @Unique private long stellarAscent$nextCompact;

    @Inject(method = "pollTask", at = @At("HEAD"))
    private void stellarAscent$compactCancelled(CallbackInfoReturnable<Object> callback) {
        final int queued = this.toBatchHighPriority.size() + this.toBatchLowPriority.size();
        // Below the threshold compaction is skipped entirely, e.g. 300 high plus 200 low is 500
        // and returns here, while 300 plus 212 is 512 and goes on.
        if (queued < 512) return;

        final long now = System.nanoTime();
        if (now < this.stellarAscent$nextCompact) return;
        // 250_000_000 ns is 250 ms, so under sustained load at most four compaction passes run per
        // second, however often pollTask is called.
        this.stellarAscent$nextCompact = now + 250_000_000L;

        CancelledMeshWork.compact(
                this.toBatchHighPriority,
                task -> ((CompileTaskCancellation) task).stellarAscent$cancelled());
        CancelledMeshWork.compact(
                this.toBatchLowPriority,
                task -> ((CompileTaskCancellation) task).stellarAscent$cancelled());
    }

    @Inject(method = "pollTask", at = @At("RETURN"))
    private void stellarAscent$exhaustedQueue(CallbackInfoReturnable<Object> callback) {
        // Recounted from the live queues on every return, so the counter matches the queue
        // contents after compaction or the wrapped polls.
        this.toBatchCount = this.toBatchHighPriority.size() + this.toBatchLowPriority.size();
    }

    /**
     * Matches poll calls made through the Queue interface, which covers the low priority queue;
     * the high priority queue's own poll is wrapped separately below.
     */
    @WrapOperation(
            method = "pollTask",
            at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object stellarAscent$liveLow(
            Queue<?> queue,
            Operation<Object> original) {
        return CancelledMeshWork.poll(
                () -> original.call(queue),
                task -> ((CompileTaskCancellation) task).stellarAscent$cancelled());
    }

    /**
     * Targets PriorityBlockingQueue.poll by its concrete owner, so only the high priority queue's
     * poll is routed here.
     */
    @WrapOperation(
            method = "pollTask",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/concurrent/PriorityBlockingQueue;poll()Ljava/lang/Object;"))
    private Object stellarAscent$liveHigh(
            PriorityBlockingQueue<?> queue,
            Operation<Object> original) {
        return CancelledMeshWork.poll(
                () -> original.call(queue),
                task -> ((CompileTaskCancellation) task).stellarAscent$cancelled());
    }
}
