/*
 * Interns Block.BlockStatePairKey values per thread, keyed by the identities of two block states
 * and a face direction, in an IdentityTripleCache that each thread builds on first use. Callers
 * either probe with find and then store with remember, or, when compilerWorkspace hands back the
 * cache, resolve a miss in a single getOrCreate call through combined, which runs the wrapped
 * original operation. isolate lets a benchmark install a fresh cache for the current thread, and
 * closing the returned Isolated handle puts the caller's cache back.
 */
package com.obrolio.stellarascent.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Per-thread hot-path interner for native face-occlusion pair keys. */
public final class NativeFacePairKeys {
    /** Prototype-only delivery mode; defaults keep the behavior unchanged. */
    static final boolean COMBINED =
            Boolean.getBoolean("stellarascent.hugeClientValidation")
                    && Boolean.getBoolean("stellarascent.nativeFaceKeyCombinedPrototype");
    /**
     * Each thread gets its own cache, built with 4_096 on that thread's first access; isolate and
     * Isolated.close replace the slot's value, so every later call on that thread uses whichever
     * cache is installed.
     */
    private static final ThreadLocal<IdentityTripleCache<Block.BlockStatePairKey>> KEYS =
            ThreadLocal.withInitial(() -> new IdentityTripleCache<>(4_096));

    public static Block.BlockStatePairKey find(
            BlockState first,
            BlockState second,
            Direction direction
    ) {
        // Only reads the current thread's cache; it never builds a key, which is why it pairs with
        // remember on the two-step path.
        return KEYS.get().get(first, second, direction);
    }

    public static Block.BlockStatePairKey remember(
            BlockState first,
            BlockState second,
            Direction direction,
            Block.BlockStatePairKey key
    ) {
        KEYS.get().put(first, second, direction, key);
        // Returns the stored key so a caller can return the result of remember directly.
        return key;
    }

    /** The current thread's cache when the combined prototype is active, otherwise null. */
    static IdentityTripleCache<Block.BlockStatePairKey> compilerWorkspace() {
        // Null unless both prototype properties are set; if the compiler benchmark is enabled, its
        // combined() switch must also be on, otherwise the benchmark is not consulted.
        return COMBINED && (!NativeFaceKeyCompilerBenchmark.ENABLED
                || NativeFaceKeyCompilerBenchmark.combined()) ? KEYS.get() : null;
    }

    private static final class Combined {
        /**
         * Kept in a nested class, so the factory is only built when combined first touches it; on
         * a miss it calls the original with the same three arguments.
         */
        static final IdentityTripleCache.Factory<
                Operation<Block.BlockStatePairKey>, Block.BlockStatePairKey> CREATE =
                (original, first, second, direction) -> original.call(first, second, direction);
    }

    /** Finds/calls/stores the exact original pair in one identity probe sequence. */
    static Block.BlockStatePairKey combined(
            IdentityTripleCache<Block.BlockStatePairKey> workspace,
            BlockState first,
            BlockState second,
            Direction direction,
            Operation<Block.BlockStatePairKey> original
    ) {
        // While benchmarking, sets the workspace's entry flag so the benchmark can later read
        // through Isolated.combinedEntry that this path ran; the check skips repeated writes.
        if (NativeFaceKeyCompilerBenchmark.ENABLED && !workspace.combinedEntry()) {
            workspace.markCombinedEntry();
        }
        return workspace.getOrCreate(
                first, second, direction, original, Combined.CREATE);
    }

    /** Temporary benchmark-thread ownership; no caller entry is visible while allocating. */
    static Isolated isolate() {
        // Allowed only while the compiler benchmark is enabled and a face benchmark is active;
        // otherwise the thread's cache is left as it is.
        if (!NativeFaceKeyCompilerBenchmark.ENABLED
                || !NativeActualRebuildValidation.faceBenchmarkActive()) {
            throw new IllegalStateException("Private face-key cache is a benchmark fixture only");
        }
        // The caller's cache is captured before the slot is replaced, so close can put it back.
        IdentityTripleCache<Block.BlockStatePairKey> previous = KEYS.get();
        IdentityTripleCache<Block.BlockStatePairKey> owned =
                new IdentityTripleCache<>(4_096);
        KEYS.set(owned);
        return new Isolated(previous, owned);
    }

    /** Restores exactly the caller cache and discards every private workspace key. */
    static final class Isolated implements AutoCloseable {
        private final IdentityTripleCache<Block.BlockStatePairKey> previous;
        private final IdentityTripleCache<Block.BlockStatePairKey> owned;
        private boolean closed;

        Isolated(
                IdentityTripleCache<Block.BlockStatePairKey> previous,
                IdentityTripleCache<Block.BlockStatePairKey> owned
        ) {
            this.previous = previous;
            this.owned = owned;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Marked closed first, so a second close returns early even if this one throws.
            closed = true;
            boolean same = KEYS.get() == owned;
            // The caller's cache is restored before the ownership check, so it is back in place
            // even when the exception is thrown.
            KEYS.set(previous);
            if (!same) {
                throw new IllegalStateException("Private face-key interner ownership changed");
            }
        }

        /** Fixture check that the caller's cache is back in place. */
        void requireRestored() {
            if (KEYS.get() != previous) {
                throw new IllegalStateException("Caller face-key interner was not restored");
            }
        }

        void resetCombinedEntry() {
            // Valid only while the handle is open and its own cache is still the thread's current
            // one.
            if (closed || KEYS.get() != owned) {
                throw new IllegalStateException("No owned compiler workspace");
            }
            owned.resetCombinedEntry();
        }

        boolean combinedEntry() {
            if (closed || KEYS.get() != owned) {
                throw new IllegalStateException("No owned compiler workspace");
            }
            return owned.combinedEntry();
        }
    }

    private NativeFacePairKeys() {
    }
}
