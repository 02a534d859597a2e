/*
 * Wraps a compile call that returns a future and records its outcome in a Tracker. The Tracker
 * moves from QUEUED to PENDING on entry, then to a result state when the call throws, returns
 * null, or its future completes. A second run on the same tracker, or a failure while attaching
 * the observer, pins the state at FAILED.
 */
package com.obrolio.stellarascent.client;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

public final class CompileTaskTerminal {
    public static final class Tracker {
        private volatile NativeCompileTerminalTask.State state = NativeCompileTerminalTask.State.QUEUED;
        /**
         * entered and invalid are touched only inside synchronized methods, while state is
         * volatile so state() needs no lock.
         */
        private boolean entered, invalid;

        public NativeCompileTerminalTask.State state() { return state; }

        private synchronized void begin() {
            if (entered) {
                invalid = true;
                state = NativeCompileTerminalTask.State.FAILED;
                return;
            }
            entered = true;
            state = NativeCompileTerminalTask.State.PENDING;
        }

        private synchronized void finish(NativeCompileTerminalTask.State next) {
            state = invalid ? NativeCompileTerminalTask.State.FAILED : next;
        }

        private synchronized void invalidate() {
            invalid = true;
            state = NativeCompileTerminalTask.State.FAILED;
        }
    }

    public static <T> CompletableFuture<T> run(
            Tracker tracker,
            Supplier<CompletableFuture<T>> original,
            Function<? super T, NativeCompileTerminalTask.State> result
    ) {
        tracker.begin();
        CompletableFuture<T> future;
        try {
            future = original.get();
        } catch (RuntimeException | Error failure) {
            tracker.finish(NativeCompileTerminalTask.State.FAILED);
            throw failure;
        }
        if (future == null) {
            tracker.finish(NativeCompileTerminalTask.State.FAILED);
            return null;
        }
        try {
            // If the future has already completed, the callback runs at once on this thread. A
            // CancellationException maps to CANCELLED, any other failure to FAILED, and a value
            // goes through result.
            future.whenComplete((value, failure) -> tracker.finish(failure == null ? result.apply(value)
                    : failure instanceof CancellationException ? NativeCompileTerminalTask.State.CANCELLED
                    : NativeCompileTerminalTask.State.FAILED));
        } catch (RuntimeException observerFailure) {
            tracker.invalidate();
        }
        return future;
    }

    public static boolean retainOriginalLease(boolean originalLive, NativeCompileTerminalTask.State state) {
        return originalLive && !state.terminal();
    }

    public static NativeCompileTerminalTask.State originalResult(Object value) {
        // The enum is matched by its declaring class's binary name and by constant name. Any other
        // constant, any other type, and null all map to FAILED.
        if (value instanceof Enum<?> result && result.getDeclaringClass().getName().equals(
                "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$SectionTaskResult")) {
            return switch (result.name()) {
                case "SUCCESSFUL" -> NativeCompileTerminalTask.State.SUCCESSFUL;
                case "CANCELLED" -> NativeCompileTerminalTask.State.CANCELLED;
                default -> NativeCompileTerminalTask.State.FAILED;
            };
        }
        return NativeCompileTerminalTask.State.FAILED;
    }

    private CompileTaskTerminal() { }
}
