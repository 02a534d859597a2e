/*
 * Decides whether a render section's published compiled state may count as ready, and compares a
 * task's recorded dirty epoch with the section's current one. When the prototype flag is off,
 * every check passes and dirty reports 0.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;

public final class NativeCompileFreshness {
    public static boolean fresh(SectionRenderDispatcher.RenderSection section) {
        if (!NativeCompileSource.PROTOTYPE) return true;
        // Coalescing can veto readiness before the epoch barrier is consulted.
        if (NativeCompileCoalescing.ENABLED && NativeCompileCoalescing.blocked(section)) return false;
        // Compiled state and epochs are read together under the section monitor.
        synchronized (section) {
            return ((NativeCompileSectionFence) section).stellarAscent$compileEpochs().fresh(
                    section.getCompiled(), SectionPos.asLong(section.getOrigin()));
        }
    }
    /**
     * Returns 0 when the prototype is off, so that value never blocks anything.
     */
    public static long dirty(SectionRenderDispatcher.RenderSection section) {
        return NativeCompileSource.PROTOTYPE
                ? ((NativeCompileSectionFence) section).stellarAscent$compileEpochs().dirtyEpoch() : 0L;
    }
    /**
     * Passes only for a native fence task whose creation epochs exist, were observed, and carry
     * the same dirty epoch as the section has now. Any other task type, or any dirty change since
     * creation, fails.
     */
    static boolean sameDirty(CompileTaskCancellation task, SectionRenderDispatcher.RenderSection section) {
        if (!NativeCompileSource.PROTOTYPE) return true;
        return task instanceof NativeCompileFenceTask fence
                && fence.stellarAscent$nativeFence()
                && fence.stellarAscent$creationEpochs() != null
                && fence.stellarAscent$creationEpochs().observed()
                && fence.stellarAscent$creationEpochs().dirty() == dirty(section);
    }
    private NativeCompileFreshness() {
    }
}
