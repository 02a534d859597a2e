/*
 * Keeps a per-thread owner that with() binds around work and capture() snapshots into a Runnable,
 * so deferred work later runs under the owner current at capture.
 */
package com.obrolio.stellarascent.client;

import java.util.function.Supplier;

/**
 * Carries publication ownership through deferred callbacks.
 */
public final class DeferredPublicationContext<T> {
    private final ThreadLocal<T> context = new ThreadLocal<>();

    public T current() {
        return context.get();
    }

    public <R> R with(T next, Supplier<R> work) {
        T old = context.get();
        context.set(next);
        try {
            return work.get();
        } finally {
            // Removing instead of storing null leaves no entry behind after the outermost scope.
            if (old == null) {
                context.remove();
            } else {
                context.set(old);
            }
        }
    }

    public Runnable capture(Runnable work) {
        T captured = context.get();
        if (captured == null) {
            return work;
        }
        return () -> with(captured, () -> {
            work.run();
            return null;
        });
    }
}
