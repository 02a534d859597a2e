/*
 * Hands out per-thread scratch objects by nesting depth: enter() opens a scope and returns the
 * cached scratch for that depth, current() returns the innermost scope's scratch, and exit()
 * closes it. Only the first retained depths get a scratch, created lazily and reset on each entry.
 * Deeper scopes, and any scope opened inside fresh(), get null. Every enter(), even one returning
 * null, must be matched by exit().
 */
package com.obrolio.stellarascent.client;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Reuses one scratch per scope depth; deeper scopes and suppressed operations
 * get no retained scratch.
 */
final class DepthScratchPool<T> {
    private static final class Stack {
        final Object[] cached;
        int depth;
        boolean suppressed;

        Stack(int retained) {
            cached = new Object[retained];
        }
    }

    private final ThreadLocal<Stack> stacks;
    private final Supplier<T> factory;
    private final Consumer<T> reset;

    DepthScratchPool(int retained, Supplier<T> factory,
            Consumer<T> reset) {
        if (retained < 0) {
            throw new IllegalArgumentException("Negative scratch retention");
        }
        this.stacks = ThreadLocal.withInitial(() -> new Stack(retained));
        this.factory = factory;
        this.reset = reset;
    }

    T enter() {
        Stack stack = stacks.get();
        // Depth is counted before any early return, so with retained 2 a third nested enter
        // returns null yet still needs its exit.
        int depth = stack.depth++;
        try {
            if (stack.suppressed || depth >= stack.cached.length) {
                return null;
            }
            @SuppressWarnings("unchecked")
            T scratch = (T) stack.cached[depth];
            if (scratch == null) {
                scratch = factory.get();
                stack.cached[depth] = scratch;
            }
            reset.accept(scratch);
            return scratch;
        } catch (RuntimeException | Error error) {
            // Undoes the increment if the factory or reset throws, so a failed enter needs no
            // exit.
            stack.depth--;
            throw error;
        }
    }

    T current() {
        Stack stack = stacks.get();
        int depth = stack.depth - 1;
        if (stack.suppressed || depth < 0 || depth >= stack.cached.length) {
            return null;
        }
        @SuppressWarnings("unchecked")
        T scratch = (T) stack.cached[depth];
        return scratch;
    }

    void exit() {
        Stack stack = stacks.get();
        if (stack.depth <= 0) {
            throw new IllegalStateException("Unbalanced scratch scope");
        }
        stack.depth--;
    }

    /** Runs the operation with scratch reuse suppressed on this thread. */
    void fresh(Runnable operation) {
        Stack stack = stacks.get();
        boolean before = stack.suppressed;
        stack.suppressed = true;
        try {
            operation.run();
        } finally {
            // Restoring the prior flag keeps nested fresh() calls from re-enabling reuse early.
            stack.suppressed = before;
        }
    }
}
